package com.lorravan.smartdiaper.bt.UARTMessaging;

import com.lorravan.smartdiaper.util.byteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

// Base class to write messages for transmission to the Diaper.
// Methods in this class are used by the actual Message Writer classes to create output messages.
public abstract class UARTMsgWriter {
    static final int Minimum_Valid_Message_Length = 4;


    protected UARTMessageID    messageID;
    protected byte[]           m_messageBuffer;
    protected ByteArrayOutputStream m_outputStream;
    protected UARTMsgWriter subClass;

    /**
     * Frame layout: 0xAA, length, message ID, body, checksum.
     */
    public byte[] writeAndReturnMessage() throws IOException {
        m_outputStream = new ByteArrayOutputStream();
        // will write message length to buffer after message has finished writing to stream.
        m_outputStream.write(0);
        m_outputStream.write((byte) messageID.value);
        // Every subclass constructor must set subClass, or this call throws NullPointerException.
        subClass.writeMessageBody();
        // placeholder for the checksum, filled in below.
        m_outputStream.write(0);



        // complete writing the message to the buffer:
        // get message from output stream, and fill in the length at the appropriate location
        byte[] message = m_outputStream.toByteArray().clone();
        // The length counts the ID and body bytes only. A 1-byte body gives 4 - 2 = 2.
        message[0] = (byte) (message.length - 2);
        // also add the checksum.
        byte checkSum = createCheckSum(message);
        message[message.length - 1] = checkSum;

        // now everything is filled in, write the start bytes to the buffer, followed by the message itself.
        m_outputStream.reset();
        // The start byte is written after the checksum is computed, so the checksum leaves it out.
        m_outputStream.write(0xAA);

        try {
            m_outputStream.write(message);
            m_messageBuffer = m_outputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return m_messageBuffer;
    }

    // do not write start bytes or checkSum to output buffer in this method!!
    protected abstract void writeMessageBody();

    private byte createCheckSum(byte[] messageData){
        byte checkSum = 0;
        for(int i = 0; i < messageData.length; i++){
            checkSum -= messageData[i];
        }

        checkSum = (byte) (byteUtils.toUnsignedInt(checkSum) & 0xff);

        return checkSum;
    }




}
