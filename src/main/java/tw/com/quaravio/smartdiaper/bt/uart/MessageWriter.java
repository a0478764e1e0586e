/*
 * Builds outgoing UART frames. Each subclass sets messageId, points message at itself and writes
 * its payload into buffer; encode wraps that as 0xAA, length, id, payload and checksum.
 */
package tw.com.quaravio.smartdiaper.bt.uart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.lorravan.smartdiaper.util.byteUtils;

public abstract class MessageWriter {

    protected MessageId messageId;
    protected byte[] frame;
    protected ByteArrayOutputStream buffer;
    protected MessageWriter message;

    /**
     * This is the negated byte sum, so all frame bytes after 0xAA add up to zero modulo 256.
     */
    private byte checksum(byte[] bytes) {
        byte sum = 0x00;
        for (int i = 0; i < bytes.length; i++)
            sum -= bytes[i];
        return ((byte) (byteUtils.toUnsignedInt(sum) & 0xFF));
    }

    protected abstract void writePayload();

    public byte[] encode() throws IOException {
        buffer = new ByteArrayOutputStream();
        buffer.write(0x00);
        buffer.write((byte) messageId.code);
        // The payload is written through message, so a subclass that leaves it unset makes encode
        // throw.
        message.writePayload();
        buffer.write(0x00);

        byte[] payload = buffer.toByteArray().clone();
        // The length counts id and payload: a one-byte payload gives a 4-byte array and length 2.
        // For EnterDfuModeRequest that is 02 03 00, whose checksum 0xFB yields the frame AA 02 03
        // 00 FB.
        payload[0] = (byte) (payload.length - 2);

        byte checksum = checksum(payload);

        payload[payload.length - 1] = checksum;

        buffer.reset();

        buffer.write(0xAA);
        try {
            buffer.write(payload);
            frame = buffer.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (frame);
    }
}
