/*
 * Firmware-update stages of a sensor with display text; checkAllPeripherals acts only while every
 * sensor is NotStarted.
 */
package tw.com.quaravio.smartdiaper.bt.firmware;

public enum UpdateState {
    NotStarted("No OTA"),
    InFirmwareUpdateMode("Wait For OTA"),
    Updating("OTA in Progress"),
    DisconnectedInDFU("Cancelled"),
    Complete("Update Completed");

    String description;

    UpdateState(String description) {
        this.description = description;
    }
}
