package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Base for one sensor peripheral. Subclasses supply identity, signal, active flag, level and the
 * comfort-level measurement.
 */
public abstract class PeripheralBase {

    String address = null;
    ComfortLevelManager sensor = null;

    public abstract String getAddress();

    public abstract ComfortLevel measure(float tempCelsius, float rangeMm);

    public abstract void setLevel(int level);

    public abstract void setActive(boolean active);

    public abstract int getSignal();

    public abstract String getName();

    public abstract String getUuid();
}
