/*
 * Declares what every comfort-level algorithm must provide, from measuring a temperature and
 * humidity pair to exporting its level settings as JSON text. Both fields start null and are
 * package-private, so only code in this package can set them.
 */
package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Base for one comfort-level algorithm. Subclasses supply the title, the level settings, the
 * late/early count and the comfort-level measurement.
 */
public abstract class AlgorithmBase {

    String title = null;
    ComfortLevelManager sensor = null;

    public abstract String printLevelSettings();

    public abstract ComfortLevel measure(float temperature, float humidity);

    public abstract void setLateEarlyCount(int count);

    public abstract void adjustLateEarlyCount(boolean decrement);

    public abstract int getLateEarlyCount();

    public abstract String needRebaseline();

    public abstract String levelSettingsToJSON();
}
