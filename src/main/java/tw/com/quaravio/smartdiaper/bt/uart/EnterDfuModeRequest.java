/*
 * UART command asking the sensor to enter DFU mode; MessageWriter.encode frames its single zero
 * payload byte.
 */
package tw.com.quaravio.smartdiaper.bt.uart;

public class EnterDfuModeRequest extends MessageWriter {

    public EnterDfuModeRequest() {
        super();
        this.messageId = MessageId.EnterDFUModeRequest;
        message = this;
    }

    @Override
    protected void writePayload() {
        this.buffer.write(0);
    }

}
