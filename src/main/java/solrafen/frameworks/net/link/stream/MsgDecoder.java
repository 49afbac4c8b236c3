/*
 * Reads one message of type T from an input stream.
 */
package solrafen.frameworks.net.link.stream;

import java.io.IOException;
import java.io.InputStream;

public interface MsgDecoder<T> {
	
	public T decode(InputStream pInput) throws IOException;

}
