// Stand-in for RxAndroidBle (RxJava 3 flavour): lets every subscriber share one connection (the last one is replayed to late subscribers).
package com.polidea.rxandroidble3.utils;

import com.polidea.rxandroidble3.RxBleConnection;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;

public class ConnectionSharingAdapter implements ObservableTransformer<RxBleConnection, RxBleConnection> {

    @Override
    public ObservableSource<RxBleConnection> apply(Observable<RxBleConnection> upstream) {
        return upstream.replay(1).refCount();
    }
}
