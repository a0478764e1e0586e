/*
 * Only NotStarted lets the periodic update pass continue. Any other status on any peripheral makes
 * performUpdateCheckForAllPeripherals return early.
 */
package com.lorravan.smartdiaper.bt.firmware;

// DFU progress states of a peripheral, each with its display text
public enum FirmwareUpdateStatus {
    NotStarted("No OTA"),
    InFirmwareUpdateMode("Wait For OTA"),
    Updating("OTA in Progress"),
    DisconnectedInDFU("Cancelled"),
    Complete("Update Completed");

    //display text of the status
    String value;
    public String getValue()
    {
        return value;
    }
    FirmwareUpdateStatus(String value)
    {
        this.value = value;
    }
}
