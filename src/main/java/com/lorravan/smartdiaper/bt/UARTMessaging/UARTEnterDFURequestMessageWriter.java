/*
 * Builds the enter-DFU-mode request. The base writer frames it, and the body is one zero payload
 * byte.
 */
package com.lorravan.smartdiaper.bt.UARTMessaging;

// EnterDFUModeRequest message
public class UARTEnterDFURequestMessageWriter extends UARTMsgWriter {

    public UARTEnterDFURequestMessageWriter(){
        messageID = UARTMessageID.EnterDFUModeRequest;
        subClass = this;
    }


    protected void writeMessageBody(){
        // write Payload (1 byte, must be 0)
        m_outputStream.write(0);
    }

}
