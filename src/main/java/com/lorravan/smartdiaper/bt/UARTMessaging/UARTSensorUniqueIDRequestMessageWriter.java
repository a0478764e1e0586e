/*
 * Builds the sensor unique ID request. The base writer adds framing and a checksum around one zero
 * payload byte.
 */
package com.lorravan.smartdiaper.bt.UARTMessaging;

// SensorUniqueIDRequest message
public class UARTSensorUniqueIDRequestMessageWriter extends UARTMsgWriter {

    public UARTSensorUniqueIDRequestMessageWriter(){
        messageID = UARTMessageID.SensorUniqueIDRequest;
        subClass = this;
    }


    protected void writeMessageBody(){
        // write Payload (1 byte, must be 0)
        m_outputStream.write(0);
    }

}
