/*
 * UART request for the sensor's unique ID; its payload is a single zero byte.
 */
package tw.com.quaravio.smartdiaper.bt.uart;

public class SensorUniqueIdRequest extends MessageWriter {

    public SensorUniqueIdRequest() {
        super();
        this.messageId = MessageId.SensorUniqueIDRequest;
        message = this;
    }

    @Override
    protected void writePayload() {
        this.buffer.write(0);
    }

}
