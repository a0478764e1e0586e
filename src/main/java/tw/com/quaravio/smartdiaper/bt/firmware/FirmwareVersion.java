/*
 * Parsed firmware version; fields that cannot be parsed stay at 0, 0 and EMPTY.
 */
package tw.com.quaravio.smartdiaper.bt.firmware;

public class FirmwareVersion {
    public int major = 0;
    public int minor = 0;
    public FirmwareType type = FirmwareType.EMPTY;

    FirmwareVersion() {}

}
