/*
 * UART sensor-data request whose single payload byte is value, 0 unless set before encoding.
 */
package tw.com.quaravio.smartdiaper.bt.uart;

public class SensorDataRequest extends MessageWriter {

    public byte value = 0x00;

    public SensorDataRequest() {
        super();
        this.messageId = MessageId.SensorDataRequest;
        message = this;
    }

    @Override
    protected void writePayload() {
        this.buffer.write(value);
    }

}
