/*
 * Reads a firmware version response, where byte 2 holds the version type code and every byte after
 * it forms the version text.
 */
package com.lorravan.smartdiaper.bt.UARTMessaging;

import com.lorravan.smartdiaper.bt.firmware.FirmwareVersionType;
import com.lorravan.smartdiaper.util.byteUtils;

import java.util.Arrays;

// FirmwareVersionIndication Message
public class UARTFirmwareVersionResponseMsgReader extends UARTMsgReader{

    String TAG = "UARTFirmwareVersionRequestMsgReader";
    public UARTFirmwareVersionResponseMsgReader(byte[] pMessageBuffer) {
        super(pMessageBuffer);
    }

    public FirmwareVersionType getFirmwareVersionType() {
        byte typeByte = m_messageBuffer[2];
        return FirmwareVersionType.fromInt(typeByte);
    }
    /**
     * Bytes 0 to 9 become a digit followed by a dot, and other bytes are taken as characters. Then
     * F becomes J and colons become dots, so the bytes F, v, 1, 2 give Jv1.2.
     */
    public String getFirmwareVersionString() {
        StringBuilder sb = new StringBuilder();
        FirmwareVersionType fwType = FirmwareVersionType.fromInt(m_messageBuffer[2]);
        byte[] versionNumber = Arrays.copyOfRange(m_messageBuffer, 3, m_messageBuffer.length);

        boolean digit = false;
        String dot = ".";

        for(int i = 0; i < versionNumber.length; i++){

            // The unsigned conversion keeps bytes above 0x7F from going negative, so they cannot
            // pass the digit test.
            int character = byteUtils.toUnsignedInt(versionNumber[i]);

            if (character <= 9){
                character += 48;    // '0'
                digit = true;
            } else {
                digit = false;
            }

            sb.append((char)character);
            if (digit) sb.append(dot);
        }
        String returnString = sb.toString();
        returnString = returnString.replace("F", "J");
        returnString = returnString.replace(":", ".");

        return returnString;
    }


}
