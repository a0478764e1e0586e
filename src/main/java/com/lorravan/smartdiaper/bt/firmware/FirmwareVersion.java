/*
 * Holds a version parsed from a firmware file name; the defaults 0, 0 and EMPTY remain when
 * parsing fails.
 */
package com.lorravan.smartdiaper.bt.firmware;

public class FirmwareVersion{
    public int major = 0;
    public int minor = 0;
    public FirmwareTypes type = FirmwareTypes.EMPTY;

    FirmwareVersion() {}
}
