/*
 * UART request for one component's version. The component's numeric value is sent as the single
 * payload byte, so set component before encoding.
 */
package tw.com.quaravio.smartdiaper.bt.uart;

import tw.com.quaravio.smartdiaper.bt.firmware.UartMessageId;

public class FirmwareVersionRequest extends MessageWriter {

    public UartMessageId component = UartMessageId.UNKNOWN;

    public FirmwareVersionRequest() {
        super();
        this.messageId = MessageId.FirmwareVersionRequest;
        message = this;
    }

    @Override
    protected void writePayload() {
        // The cast keeps only the low 8 bits of the value.
        byte componentValue = (byte) component.getValue();
        this.buffer.write(componentValue);

    }

}
