/*
 * Decodes a firmware-version response in which byte 2 names the component and bytes 3 onward form
 * the version text.
 */
package tw.com.quaravio.smartdiaper.bt.uart;

import java.util.Arrays;

import tw.com.quaravio.smartdiaper.bt.firmware.UartMessageId;
import com.lorravan.smartdiaper.util.byteUtils;

public class FirmwareVersionResponseReader extends MessageReader {

    public FirmwareVersionResponseReader(byte[] data) {
        super(data);
    }

    String tag = "UARTFirmwareVersionRequestMsgReader";

    public UartMessageId getComponent() {
        return (UartMessageId.fromValue(data[2]));
    }

    /**
     * Byte values 0–9 become a digit followed by a dot, and every other byte is taken as a
     * character. Bytes 'F','v',1,5 therefore give 'Fv1.5.'.
     */
    public String getVersion() {
        StringBuilder version = new StringBuilder();
        UartMessageId component = UartMessageId.fromValue(data[2]);
        byte[] versionBytes = Arrays.copyOfRange(data, 3, data.length);
        for (int i = 0; i < versionBytes.length; i++) {
            boolean digit = false;
            int currentByteInInt = byteUtils.toUnsignedInt(versionBytes[i]);
            if (currentByteInInt <= 9) {
                digit = true;
                currentByteInInt += 0x30;
            }
            version.append((char) currentByteInInt);
            if (digit) {
                version.append(".");
            }
        }
        String versionString = version.toString();
        // After these replacements, 'Fv1.5.' becomes 'Jv1.5.', whose letter FirmwareType maps to
        // HOME and which VersionRegistry parses as 1.5.
        versionString = versionString.replace("F", "J");
        versionString = versionString.replace(":", ".");
        return (versionString);
    }

}
