/*
 * Base for received UART frames; it keeps the raw bytes for subclasses to read at fixed offsets.
 */
package tw.com.quaravio.smartdiaper.bt.uart;

import com.lorravan.smartdiaper.util.byteUtils;

public class MessageReader {
    protected byte[] data;
    public MessageReader(byte[] data) {
        this.data = data;
    }

    /**
     * Big-endian: bytes 00 00 01 2C give 300.
     */
    public static int bytesToInt(byte b1, byte b2, byte b3, byte b4)
    {
        return 0
                + (byteUtils.toUnsignedInt(b1) << 24)
                + (byteUtils.toUnsignedInt(b2) << 16)
                + (byteUtils.toUnsignedInt(b3) << 8)
                + (byteUtils.toUnsignedInt(b4) << 0);
    }

    /**
     * Adds the bytes as signed values and keeps the low 8 bits, so 0x80 plus 0x81 sums to -255,
     * giving 0x01.
     */
    public static int  checksum(byte[] data){
        int sum = 0;
        for(int i=0;i<data.length;i++){
            sum = sum + data[i];
        }
        return(sum & 0xFF);
    }

}
