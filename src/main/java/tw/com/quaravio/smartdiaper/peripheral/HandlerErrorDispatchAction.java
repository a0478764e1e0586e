package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Casts the argument to Throwable and passes it to manager.onConnectionFailure; other argument
 * types throw.
 */
final class HandlerErrorDispatchAction implements rx.c.b_2 {
    private final PeripheralManager manager;

    private HandlerErrorDispatchAction(PeripheralManager peripheralManager) {
        this.manager = peripheralManager;
    }

    public static rx.c.b_2 create(PeripheralManager peripheralManager) {
        return new HandlerErrorDispatchAction(peripheralManager);
    }

    @Override
    public void a(Object obj) {
        this.manager.onConnectionFailure((Throwable) obj);
    }
}
