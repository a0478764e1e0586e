/*
 * Decodes a sensor data and battery report. Bytes 2–5 and 6–9 are big-endian signed integers
 * scaled to temperature and humidity. Bytes 10–11 are an unsigned battery reading, converted to
 * volts and then to a 0–100 percentage.
 */
package com.lorravan.smartdiaper.bt.UARTMessaging;

import android.util.Log;

import com.lorravan.smartdiaper.util.byteUtils;

// SensorDataAndBatteryIndication Message
public class UARTSensorDataAndBatteryMsgReader extends UARTMsgReader{

    String TAG = "UARTSensorDataAndBatteryMsgReader";

    // battery voltage calibartion values
    final float BATTERY_ZERO = 2.1f;
    /**
     * Voltages from BATTERY_ZERO to BATTERY_MAX map linearly onto 0–100 percent.
     */
    final float BATTERY_MAX = 3.2f;

    public UARTSensorDataAndBatteryMsgReader(byte[] pMessageBuffer) {
        super(pMessageBuffer);
    }


    public float getTemperature(){
        // The value is in hundredths: 0x00000960 is 2400, which gives 24.0. The buffer must hold
        // at least 6 bytes.
        float lastTemperature = (float) (bytesToInt32(m_messageBuffer[2], m_messageBuffer[3], m_messageBuffer[4], m_messageBuffer[5]) / 100.0);
        // Exactly zero counts as invalid, as do values beyond ±1000. All of them are logged and
        // returned as 0.
        if (lastTemperature > 1000 || lastTemperature < -1000 || lastTemperature == 0){
            // invalid temperature reading
            Log.e(TAG, "INVALID TEMPERATURE VALUE RECEIVED: " + lastTemperature);
            lastTemperature = 0;
        }
        return lastTemperature;
    }
    public float getHumidity(){
        // The value is in thousandths, so 45500 gives 45.5.
        float lastHumidity = (float) (bytesToInt32(m_messageBuffer[6], m_messageBuffer[7], m_messageBuffer[8], m_messageBuffer[9]) / 1000.0);
        if (lastHumidity > 1000 || lastHumidity < -1000 || lastHumidity == 0){
            // invalid humidity reading
            Log.e(TAG, "INVALID lastHumidity VALUE RECEIVED: " + lastHumidity);
            lastHumidity = 0;
        }
        return lastHumidity;
    }
    public float getBatteryVoltage(){

        float lastBatteryVoltage = 0f;
        // Shorter messages carry no battery reading, so 0 V is returned and the percentage clamps
        // to 0.
        if (m_messageBuffer.length >= 12) {

            // (2 bytes, unsigned) - raw battery ADC reading
            lastBatteryVoltage = bytesToInt32((byte) 0, (byte) 0, (byte) byteUtils.toUnsignedInt(m_messageBuffer[10]), (byte) byteUtils.toUnsignedInt(m_messageBuffer[11]));
            // convert the 10-bit ADC reading to volts
            lastBatteryVoltage = (float) ((lastBatteryVoltage * 3 * 1.2) / 1024);
        }
        return lastBatteryVoltage;
    }
    public int getBatteryPercentage(){
        // Convert battery voltage to percentage
        double lastBatteryPercentage = getBatteryVoltage() - BATTERY_ZERO;
        lastBatteryPercentage *= 100;
        lastBatteryPercentage /= (BATTERY_MAX-BATTERY_ZERO);
        // The cast truncates: 3.00 V gives 0.90 × 100 / 1.1 ≈ 81.8, which is returned as 81.
        int returnInt = (int) lastBatteryPercentage;
        // clamp to 0..100
        if (returnInt > 100){
            returnInt = 100;
        }
        if (returnInt < 0){
            returnInt = 0;
        }

        return returnInt;
    }


}
