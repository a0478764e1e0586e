/*
 * Reads a unique-ID response by rendering bytes 2 onward as colon-separated lowercase hex, so 0A
 * 1B 2C gives '0a:1b:2c'.
 */
package tw.com.quaravio.smartdiaper.bt.uart;

public class SensorUniqueIdResponseReader extends MessageReader {

    public SensorUniqueIdResponseReader(byte[] data) {
        super(data);
    }

    String tag = "UARTSensorDataAndBatteryMsgReader";

    final float minVoltage = 2.10f;
    final float maxVoltage = 3.20f;

    public String getUniqueId() {

        StringBuilder uniqueId = new StringBuilder();

        for (int i = 2; i < data.length; i++) {
            uniqueId.append(String.format("%02x:", data[i]));
        }
        // Drops the trailing colon. This needs at least one byte after offset 2, since on an empty
        // builder deleteCharAt(-1) throws.
        uniqueId.deleteCharAt(uniqueId.length() - 1);

        return (uniqueId.toString());
    }

}
