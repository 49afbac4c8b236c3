/*
 * Writes one message of type T to an output stream.
 */
package solrafen.frameworks.net.link.stream;

import java.io.IOException;
import java.io.OutputStream;

public interface MsgEncoder<T> {
	
	void encode(OutputStream pOutput, T pData) throws IOException;
	
}
