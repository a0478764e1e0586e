package com.lorravan.smartdiaper.bt.UARTMessaging;

import com.lorravan.smartdiaper.util.byteUtils;

// Base class to read messages received from the Diaper.
// Methods in this class are used by the actual Message Reader classes.
public class UARTMsgReader {
    static final int Minimum_Valid_Message_Length = 4;


    /**
     * Subclasses read their payload starting at index 2.
     */
    protected byte[] m_messageBuffer;


    public UARTMsgReader(byte[] pMessageBuffer){
        m_messageBuffer = pMessageBuffer;
    }



    public static int validateCheckSum(byte[] messageData){
        int checkSum = 0;
        for(int i = 0; i < messageData.length; i++){
            checkSum += messageData[i];
        }
        return checkSum & 0xFF;
    }

    /**
     * The bytes are big-endian and read as unsigned, e.g. 0x00,0x00,0x01,0x02 gives 258. If b1 >=
     * 0x80, the result is negative.
     */
    public static int bytesToInt32(byte b1, byte b2, byte b3, byte b4){

        int returnVal = 0;
        returnVal += byteUtils.toUnsignedInt(b1) << 24;
        returnVal += byteUtils.toUnsignedInt(b2) << 16;
        returnVal += byteUtils.toUnsignedInt(b3) << 8;
        returnVal += byteUtils.toUnsignedInt(b4) << 0;

        return returnVal;
    }

}
