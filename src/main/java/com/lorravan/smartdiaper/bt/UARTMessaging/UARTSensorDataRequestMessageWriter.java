/*
 * Builds a sensor data request whose one payload byte is m_periodSeconds. It stays 0 unless it is
 * set before the message is written.
 */
package com.lorravan.smartdiaper.bt.UARTMessaging;

// sensorDataRequest message
public class UARTSensorDataRequestMessageWriter extends UARTMsgWriter {

    public byte m_periodSeconds;

    public UARTSensorDataRequestMessageWriter(){
        m_periodSeconds = 0;
        messageID = UARTMessageID.SensorDataRequest;
        subClass = this;
    }


    protected void writeMessageBody(){
        // (1 byte) - report period in seconds
        m_outputStream.write(m_periodSeconds);
    }

}
