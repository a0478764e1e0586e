package tw.com.quaravio.smartdiaper.peripheral;

/**
 * Keeps the array reference and pairs it with each argument for
 * PeripheralManager.writeCharacteristic.
 */
final class BytesMapFunc implements rx.c.f_2 {
    private final byte[] bytes;

    private BytesMapFunc(byte[] bArr) {
        this.bytes = bArr;
    }

    public static rx.c.f_2 create(byte[] bArr) {
        return new BytesMapFunc(bArr);
    }

    @Override
    public Object a(Object obj) {
        return PeripheralManager.writeCharacteristic(this.bytes, (com.b.a.j) obj);
    }
}
