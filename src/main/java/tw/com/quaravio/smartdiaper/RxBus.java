/*
 * Process-wide event bus with one lazily created instance. It wraps a PublishSubject in a
 * SerializedSubject so events emitted from several threads are delivered one at a time, and each
 * subscriber gets only events sent after it subscribed.
 */
package tw.com.quaravio.smartdiaper;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public class RxBus {

    private static volatile RxBus instance = null;

    private final Subject<Object, Object> bus;

    // PublishSubject只会把在订阅发生的时间点之后来自原始Observable的数据发射给观察者
    private RxBus() {
        bus = new SerializedSubject<>(PublishSubject.create());
    }

    // 单例RxBus
    public static RxBus getInstance() {
        // The volatile field plus a second null check inside the lock give a single instance even
        // when threads race on first use.
        if (instance == null) {
            synchronized (RxBus.class) {
                if (instance == null) {
                    instance = new RxBus();
                }
            }
        }

        return instance;
    }

    // 提供了一个新的事件，一般作为 事件源
    public Observable<Object> getObservable() {
        return bus;
    }

}
