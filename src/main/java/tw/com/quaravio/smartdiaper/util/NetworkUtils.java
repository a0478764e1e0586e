/*
 * Two connectivity checks that reach system services through the application instance.
 * isNetworkAvailable asks the platform ConnectivityManager whether an active network is connected.
 * isHostReachable resolves a fixed hostname by DNS on a background thread and waits a bounded time
 * for the answer.
 */
package tw.com.quaravio.smartdiaper.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import tw.com.quaravio.smartdiaper.DiaperApplication;

public class NetworkUtils {
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) DiaperApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the manager returns null, which counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean isHostReachable(int timeoutMsec) {
        InetAddress address = null;
        try {
            // Each call creates a fresh single-thread executor to run the lookup, so the wait
            // below can be bounded.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Future<InetAddress> future = executor.submit(new Callable<InetAddress>() {
                @Override
                public InetAddress call() {
                    InetAddress addr = null;
                    try {
                        String hostname = "google.com";
                        addr = InetAddress.getByName(hostname);
                    } catch (UnknownHostException e) {
                        // abort
                    }
                    // An unresolvable name returns null here, which makes the method return false.
                    return addr;
                }
            });
            // shutdown refuses new tasks but lets the submitted lookup run to completion.
            executor.shutdown();
            // Blocks the calling thread for up to timeoutMsec: 2000 waits at most two seconds.
            // Interruption, a failed task and a timeout each return false.
            address = future.get(timeoutMsec, TimeUnit.MILLISECONDS);
            future.cancel(true);
        } catch (InterruptedException e) {
            return false; // thread interrupted
        } catch (ExecutionException e) {
            return false; // task failed
        } catch (TimeoutException e) {
            return false; // didn't finish in time
        }
        return address != null && !address.equals("");
    }
}
