package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Humidity and temperature are stored as whole numbers.
 */
public class SensorReading {
	private int humidity;
	private int temperature;

	public int getHumidity() {
		return humidity;
	}

	public void setHumidity(int value) {
		this.humidity = value;
	}

	public int getTemperature() {
		return temperature;
	}

	public void setTemperature(int value) {
		this.temperature = value;
	}
	
	public enum ChangeType{
		NULL,
		DIAPER,
		SOILAGE
	}
}
