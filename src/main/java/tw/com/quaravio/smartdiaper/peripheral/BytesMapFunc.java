/*
 * Wraps a fixed byte array in an RxJava mapping function. Each incoming value is cast to a BLE
 * connection and passed, with those bytes, to PeripheralManager.writeCharacteristic, and whatever
 * that returns is the result.
 */
package tw.com.quaravio.smartdiaper.peripheral;

final class BytesMapFunc implements rx.functions.Func1 {
    private final byte[] bytes;

    private BytesMapFunc(byte[] bArr) {
        this.bytes = bArr;
    }

    public static rx.functions.Func1 create(byte[] bArr) {
        return new BytesMapFunc(bArr);
    }

    @Override
    public Object call(Object obj) {
        return PeripheralManager.writeCharacteristic(this.bytes, (com.polidea.rxandroidble.RxBleConnection) obj);
    }
}
