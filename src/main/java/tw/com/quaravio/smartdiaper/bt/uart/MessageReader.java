package tw.com.quaravio.smartdiaper.bt.uart;

import tw.com.quaravio.smartdiaper.util.ByteUtil;

public class MessageReader {
    protected byte[] data;
    public MessageReader(byte[] data) {
        this.data = data;
    }

    public static int bytesToInt(byte b1, byte b2, byte b3, byte b4)
    {
        return 0
                + (ByteUtil.toUnsigned(b1) << 24)
                + (ByteUtil.toUnsigned(b2) << 16)
                + (ByteUtil.toUnsigned(b3) << 8)
                + (ByteUtil.toUnsigned(b4) << 0);
    }

    public static int  bitwiseAnd(byte[] data){
        int test = 0;
        for(int i=0;i<data.length;i++){
            test = test & data[i];
        }
        return(test);
    }

}
