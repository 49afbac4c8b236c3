/*
 * Frames TrapMessages on a byte stream with Avro's specific datum reader and writer. encode
 * serializes into memory, then writes the length and the bytes. decode reads the length, reads
 * exactly that many bytes, and deserializes them alone. A short stream inside a frame, or a short
 * message inside a frame, becomes a plain IOException, so only a clean end between frames looks
 * like a closed link.
 */
package solrafen.transfer.proxy.protocol.avro;

import solrafen.frameworks.net.link.stream.MsgDecoder;
import solrafen.frameworks.net.link.stream.MsgEncoder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;

/**
 * One TrapMessage per frame: a 4-byte big-endian length, then the message in Avro binary. The
 * decoder reads exactly one frame, so it never takes bytes of the next message from the shared
 * stream. End of stream before a frame starts surfaces as EOFException, which StreamBasedLink
 * reports as a closed link. Used by both ends of the link: one instance per link, as encode and
 * decode each run under the link's own write or read lock.
 */
public class AvroTrapCodec implements MsgEncoder<TrapMessage>, MsgDecoder<TrapMessage> {

    /**
     * Avro datum readers and writers are not meant for concurrent use; they are kept per instance
     * and rely on the link's locks.
     */
    private final SpecificDatumWriter<TrapMessage> mWriter = new SpecificDatumWriter<>(TrapMessage.class);
    private final SpecificDatumReader<TrapMessage> mReader = new SpecificDatumReader<>(TrapMessage.class);

    @Override
    public void encode(OutputStream pOutput, TrapMessage pData) throws IOException {
        // Encoded off the stream first, so a message that fails to encode writes nothing.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The encoder buffers internally, so flush must run before bytes.size() is read, or the
        // length would be short.
        BinaryEncoder enc = EncoderFactory.get().binaryEncoder(bytes, null);
        mWriter.write(pData, enc);
        enc.flush();
        DataOutputStream out = new DataOutputStream(pOutput);
        // For example, a 300-byte message is written as 00 00 01 2C followed by the 300 bytes.
        out.writeInt(bytes.size());
        bytes.writeTo(out);
    }

    @Override
    public TrapMessage decode(InputStream pInput) throws IOException {
        DataInputStream in = new DataInputStream(pInput);
        // At a clean end of stream, readInt throws EOFException, which is left to propagate.
        int len = in.readInt();
        byte[] frame = new byte[len];
        try {
            // If the stream ends partway through the frame, the EOFException is rethrown as an
            // IOException so it is not mistaken for a clean close.
            in.readFully(frame);
        } catch (EOFException e) {
            throw new IOException("Stream ended inside a frame of " + len + " bytes", e);
        }
        BinaryDecoder dec = DecoderFactory.get().binaryDecoder(frame, null);
        try {
            // A new TrapMessage is built each time; no earlier object is reused.
            return mReader.read(null, dec);
        } catch (EOFException e) {
            // Not the end of the link: the frame itself is short.
            throw new IOException("Truncated message in a frame of " + len + " bytes", e);
        }
    }
}
