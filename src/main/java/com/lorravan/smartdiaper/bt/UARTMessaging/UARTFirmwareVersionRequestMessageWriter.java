/*
 * Builds a firmware version request whose single payload byte is the code of fwType. Set fwType
 * before calling writeAndReturnMessage, because the constructor leaves it UNKNOWN.
 */
package com.lorravan.smartdiaper.bt.UARTMessaging;

import com.lorravan.smartdiaper.bt.firmware.FirmwareVersionType;

// FirmwareVersionRequest message
public class UARTFirmwareVersionRequestMessageWriter extends UARTMsgWriter {

    public FirmwareVersionType fwType;

    public UARTFirmwareVersionRequestMessageWriter(){
        fwType = FirmwareVersionType.UNKNOWN;
        messageID = UARTMessageID.FirmwareVersionRequest;
        subClass = this;
    }


    protected void writeMessageBody(){
        // write Payload (1 byte) - make sure to convert to byte first.
        byte fwTypeByte = (byte) fwType.getValue();
        m_outputStream.write(fwTypeByte);
    }

}
