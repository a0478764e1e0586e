/*
 * Decodes a sensor-data report: temperature from bytes 2–5 and humidity from 6–9, each read
 * big-endian and scaled, plus battery from 10–11 when present.
 */
package tw.com.quaravio.smartdiaper.bt.uart;

import android.util.Log;

import com.lorravan.smartdiaper.util.byteUtils;

public class SensorDataAndBatteryReader extends MessageReader {

    public SensorDataAndBatteryReader(byte[] data) {
        super(data);
    }

    String tag = "UARTSensorDataAndBatteryMsgReader";

    final float minVoltage = 2.10f;
    final float maxVoltage = 3.20f;

    public float getTemperature() {
        // Hundredths, so 2345 becomes 23.45. Values beyond ±1000 and an exact zero are logged and
        // returned as 0.
        float temperature = (float) (bytesToInt(data[2], data[3], data[4], data[5]) / 100.0);
        if (temperature > 1000.0f || temperature < -1000.0f || temperature == 0.0f) {
            Log.e(tag, "INVALID TEMPERATURE VALUE RECEIVED: " + temperature);
            temperature = 0.0f;
        }
        return (temperature);
    }

    public float getHumidity() {
        // Thousandths, so 45000 becomes 45.0, with the same invalid-value rule as temperature.
        float humidity = (float) (bytesToInt(data[6], data[7], data[8], data[9]) / 1000.0);
        if (humidity > 1000.0f || humidity < -1000.0f || humidity == 0.0f) {
            Log.e(tag, "INVALID lastHumidity VALUE RECEIVED: " + humidity);
            humidity = 0.0f;
        }
        return humidity;
    }

    public float getBatteryVoltage() {
        float voltage = 0;
        // Frames shorter than 12 bytes give 0 V, which getBatteryPercent turns into 0%.
        if (data.length >= 12) {
            // The raw 16-bit count is multiplied by 3.0 × 1.2 / 1024, so a count of 800 gives
            // 2.8125 V.
            voltage = (float) ((float) bytesToInt((byte) 0,
                    (byte) 0,
                    (byte) byteUtils.toUnsignedInt(data[10]),
                    (byte) byteUtils.toUnsignedInt(data[11])) * 3.0 * 1.2 / 1024.0);
        }
        return voltage;
    }

    public int getBatteryPercent() {
        // Linear between 2.10 V (0%) and 3.20 V (100%), then truncated and clamped; 2.8125 V gives
        // 0.7125 / 1.1 × 100, which is 64.
        int batteryLevel = (int) (100.0 * (getBatteryVoltage() - minVoltage) / (maxVoltage - minVoltage));
        if (batteryLevel > 100) {
            batteryLevel = 100;
        }
        if (batteryLevel < 0) {
            batteryLevel = 0;
        }
        return (batteryLevel);
    }
}
