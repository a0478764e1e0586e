/*
 * Wraps the static PeripheralManager.consumeBytes as an RxJava 1 Action1. Because it holds no
 * state, every caller of instance() shares one object.
 */
package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Stateless shared instance; casts to byte[] for PeripheralManager.consumeBytes.
 */
final class ConsumeBytesAction implements rx.functions.Action1 {
    private static final ConsumeBytesAction INSTANCE = new ConsumeBytesAction();

    private ConsumeBytesAction() {
    }

    public static rx.functions.Action1 instance() {
        return INSTANCE;
    }

    @Override
    public void call(Object obj) {
        PeripheralManager.consumeBytes((byte[]) obj);
    }
}
