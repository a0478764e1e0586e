/*
 * Offers two connectivity checks. One resolves a host name on a worker thread and reports true
 * only if an address comes back within the timeout. The other asks the system ConnectivityManager
 * whether the active network is connected. The first blocks its caller for up to timeoutMS, while
 * the second returns at once.
 */
package com.lorravan.smartdiaper.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorravan.smartdiaper.DiaperApplication;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class InternetReachability {

    // Resolves a known host within the given timeout to check for a working connection.
    public static boolean isInternetConnectionAvailable(int timeoutMS){
        boolean hasInternet = true;
        InetAddress inetAddress = null;
        try {
            // Runs the lookup off the calling thread so that the wait can be bounded by
            // future.get.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Future<InetAddress> future = executor.submit(new Callable<InetAddress>() {

                public InetAddress call() {
                    try {
                        return InetAddress.getByName("google.com");
                    } catch (UnknownHostException e) {
                        return null;
                    }
                }
            });
            // The worker thread ends once the lookup is done.
            executor.shutdown();
            // Waits at most timeoutMS; a timeout, interruption or failed lookup leaves inetAddress
            // null and the method returns false, so a 2000 ms limit with a lookup taking 3000 ms
            // gives false.
            inetAddress = future.get(timeoutMS, TimeUnit.MILLISECONDS);
            future.cancel(true);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {

        }
        if(inetAddress==null || inetAddress.equals("")){
            hasInternet = false;
        }else{
            hasInternet = true;
        }
        return hasInternet;

    }

    public static boolean isInternetConnectionAvailable() {
        ConnectivityManager cm = (ConnectivityManager) DiaperApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Reports only that a network is connected, not that the internet is reachable through it;
        // getEvents uses this to choose the local datastore.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
