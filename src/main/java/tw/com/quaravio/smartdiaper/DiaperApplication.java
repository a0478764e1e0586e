/*
 * Sets up the app when its process starts and holds app-wide state for the rest of the code.
 * onCreate runs the steps in order. It stores the static instance, tracks activity lifecycles and
 * listens for connectivity changes. It then initializes Parse and logs in, creates the peripheral
 * and firmware singletons, and checks the device. Last, it starts and binds the BLE service and
 * sets up analytics. Each connectivity change re-runs loginToParse, which returns early when a
 * user is already authenticated. Other classes reach this object through getInstance, so nothing
 * may use it before onCreate has assigned the instance.
 */
package tw.com.quaravio.smartdiaper;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import androidx.multidex.MultiDex;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.lorravan.smartdiaper.R;
import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import java.io.File;

import org.json.JSONArray;

import tw.com.quaravio.smartdiaper.bluetooth.PeripheralsManager;
import com.lorravan.smartdiaper.bt.bleService;
import tw.com.quaravio.smartdiaper.bt.firmware.FirmwareUpdateManager;
import com.lorravan.smartdiaper.util.SDAppLifeCycleManager;
import tw.com.quaravio.smartdiaper.util.DisconnectEventLogger;
import tw.com.quaravio.smartdiaper.util.NetworkUtils;
import com.lorravan.smartdiaper.util.SystemProperties;
import com.lorravan.smartdiaper.util.productinfohelp;

public class DiaperApplication extends Application {
    // extending Application class allows this class to be called once and stay on memory
    // its not affected by lifecycle events of an activity
    // hereby app-wide attrib (like env. data, settings, etc) can be stored

    private static DiaperApplication instance;
    private static String logTag = "DiaperApp";
    /**
     * Created on first use by getGaTracker; its synchronized modifier keeps two callers from
     * creating two trackers.
     */
    private Tracker analyticsTracker;
    private com.squareup.leakcanary.RefWatcher refWatcher = null;
    /**
     * Set true on the first onServiceConnected and false in onServiceDisconnected; onCreate checks
     * it before starting and binding the service.
     */
    boolean serviceBound = false;
    /**
     * Static cache written only by refreshInstallState; it reads false until that runs at the end
     * of onCreate.
     */
    private static boolean appInstalled = false;
    public SDAppLifeCycleManager activityTracker  = null;
    /**
     * Holds the service taken from the LocalBinder; it stays null until the binding connects.
     */
    bleService bleService;

    /**
     * Incremented by recordToggle, which adds one to trueCount for true and one to falseCount for
     * false.
     */
    private static int trueCount = 0;
    private static int falseCount = 0;

    public static boolean debugEnabled = false;

    /***********************************************************
     * getRefWatcher
     * ---------------
     * Returns the app-wide instance held by the application.
     *
     * @param context
     * @return
     ***********************************************************/
    public static com.squareup.leakcanary.RefWatcher getRefWatcher(Context context) {
        // The cast assumes the application context is this class; any other Application type
        // throws ClassCastException.
        DiaperApplication application = (DiaperApplication) context.getApplicationContext();
        return application.refWatcher;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs in attachBaseContext so classes in secondary dex files can load
        // before onCreate needs them.
        MultiDex.install(this);
    }

    public static DiaperApplication getInstance(){
        return instance;
    }

    /***********************************************************
     * loginToParse
     * Manages network login to anonymous one if not enabled YET..
     * ----------
     ***********************************************************/
    void loginToParse(boolean attemptLogout) {
        productinfohelp productInfo = new productinfohelp();
        // Skips login when a current user exists and its isAuthenticated() check is true.
        if ((ParseUser.getCurrentUser() != null) && (ParseUser.getCurrentUser().isAuthenticated())) {
            Log.d(logTag, "loginToP: p done no need to continue, already authed.");
            return;
        }
        String password;
        String username;

        // The debuggable flag picks the debug credentials and "test1"; otherwise the production
        // ones. initParse uses the same check, so the account always matches the application id of
        // that build type.
        if ((getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ) {
            password = productInfo.passwordDebug();
            username = "test1";
        } else {
            password = productInfo.passwordProd();
            username = "generic_user";
        }
        // Final copies so the anonymous logout callback can capture them for the later login.
        final String savedPassword = password;
        final String savedUsername = username;

        try {
            // Can throw IllegalStateException; it is logged and login goes on.
            ParseUser.enableRevocableSessionInBackground();
        } catch (IllegalStateException e) {
            Log.e(logTag, "loginToP: login p enableRevocableSessionInBackground exception: " + e.toString());
        }

        // When offline, nothing is attempted here; networkReceiver calls this again when
        // connectivity changes and the network is available.
        if (! NetworkUtils.isNetworkAvailable()) {
            return;// we are not on-line on Cloud
        }

        // With attemptLogout true, login starts only inside the logout callback, so it cannot overlap the
        // pending logout. If logout fails, no login is attempted.
        if ( attemptLogout ) {
            // The logout finishes before the nested login call starts, so the two requests never
            // run at the same time.
            ParseUser.logOutInBackground(new LogOutCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        Log.e(logTag, "logOutInBackground: error " + e.toString());
                    } else {
                        Log.d(logTag, "p done logout: OK!");
                        ParseUser.logInInBackground(savedUsername, savedPassword, new LogInCallback() {
                            @Override
                            public void done(ParseUser parseUser, ParseException e) {
                                if (e != null) {
                                    Log.e(logTag, "logInInBackground: error " + e.toString());
                                } else {
                                    if (parseUser != null) {
                                        Log.d(logTag, "p done: OK!");
                                    } else {
                                        Log.e(logTag, "p done: failed!!!!!!!");
                                        Log.e(logTag, "p done: " + e.toString());
                                    }
                                }
                            }
                        });
                    }
                }
            });
        } else {

            // Login without a logout first; the outcome is only logged, and nothing here retries
            // on error.
            ParseUser.logInInBackground(username, password, new LogInCallback() {
                @Override
                public void done(ParseUser parseUser, ParseException e) {
                    if (e != null) {
                        Log.e(logTag, "logInInBackground: error " + e.toString());
                    } else {
                        if (parseUser != null) {
                            Log.d(logTag, "p done: OK!");
                        } else {
                            Log.e(logTag, "p done: failed!!!!!!!");
                            Log.e(logTag, "p done: " + e.toString());
                        }
                    }
                }
            });
        }

    }

    /**
     * Detects if this is being executed in an emulator.
     */
    public static boolean isEmulator(){
        // Any exception during the checks makes the method report false, as on a real device.
        try {
            String hardware = SystemProperties.get("ro.hardware");
            boolean checkProductDevice = hardware.contains("goldfish");
            boolean checkQemu = SystemProperties.get("ro.product.model").equals("sdk");
            Log.d(logTag, "checkEmulator: " + checkProductDevice +
                    "  " + checkQemu);
            // One marker is enough. For example, Build.MODEL containing "Emulator" returns true
            // even when both property checks are false; the BRAND and DEVICE test needs both to
            // start with "generic".
            return checkProductDevice || checkQemu || Build.FINGERPRINT.startsWith("generic") ||
                    Build.FINGERPRINT.startsWith("unknown") || Build.MODEL.contains("google_sdk") ||
                    Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for x86") ||
                    Build.MANUFACTURER.contains("Genymotion") || (Build.BRAND.startsWith("generic") &&
                    Build.DEVICE.startsWith("generic")) || "google_sdk".equals(Build.PRODUCT);
        }catch(Exception e){
            return false;
        }
    }

    private static boolean isRootedDevice() {
        return false;
    }

    private static boolean isDebuggable() {
        // FLAG_DEBUGGABLE is set in applicationInfo.flags when the manifest marks the app
        // debuggable.
        if ((getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ) {
            return true;
        }
        return false;
    }

    public static void exitIfTampered(Context cx){
        Log.d(logTag, "checkD: " + Build.FINGERPRINT + " " +Build.MODEL + " " +
                Build.MANUFACTURER + " " +Build.BRAND);
        Log.d(logTag, "checkD: " + "checkEmulator()" + isEmulator());
        // Exits when the build is debuggable and isRootedDevice reports false, or when an emulator
        // is detected on a non-debuggable build.
        if ( ((! isRootedDevice()) && isDebuggable())
             ||
                      (isEmulator() && (!isDebuggable()))
            ) {
            exitApp();
        }
    }

    private static void exitApp(){
        // System.exit ends the process at once, so onTerminate and later onCreate steps do not
        // run.
        System.exit(0);
    }

    public static boolean isAppInstalled() {
        return appInstalled;
    }

    public static File getFilesRoot() {
        return instance.getFilesDir();
    }

    public void recordToggle(boolean flag) {
        if (flag)
            trueCount++;
        else
            falseCount++;
    }

    /***********************************************************
     * refreshInstallState
     * Checks whether the app package is installed.
     * ----------
     ***********************************************************/
    public void refreshInstallState(){
        // The result is stored in the static appInstalled, which isAppInstalled returns until the
        // next refresh.
        appInstalled = isPackageInstalled("tw.com.quaravio.smartdiaper", getPackageManager());
    }

    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
       boolean ret = false;
       try {
           // Only whether this throws matters: NameNotFoundException means the package is absent,
           // and the returned gids are ignored.
           packageManager.getPackageGids(packagename);
           ret = true;
       } catch (PackageManager.NameNotFoundException e) {
           ret = false;
       }
       return ret;
   }

    /***********************************************************
     * initParse
     * Manages network access to cloudData
     * ----------
     ***********************************************************/
    void initParse() {
        String applicationId = null;

        productinfohelp productInfo = new productinfohelp();

            // Both branches use the same server and local datastore and differ only in the
            // application id taken from productInfo.
            if ((getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ) {
                applicationId = productInfo.nameDebug();
                Parse.initialize(new Parse.Configuration.Builder(this)
                        .server(productInfo.domain())
                        .applicationId(applicationId)
                        .clientKey("")
                          .enableLocalDataStore().build());
            } else {

                applicationId = productInfo.nameProd();
                Parse.initialize(new Parse.Configuration.Builder(this)
                        .server(productInfo.domain())
                        .applicationId(applicationId)
                        .clientKey("")
                               .enableLocalDataStore().build());
            }

        // Tags the current installation with the device name, stored under "device_id" as a
        // one-element JSON array.
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        String deviceName = Settings.Secure.getString(getContentResolver(), "bluetooth_name");
        // When the "bluetooth_name" secure setting is missing, the name becomes "Anonymous "
        // followed by Build.MODEL.
        if (deviceName == null) {
            deviceName = "Anonymous "+Build.MODEL;
        }
        final JSONArray array = new JSONArray() ;
        array.put(deviceName);
        installation.put("device_id",array);
        // Saved in the background with no callback, so a failed save is not reported.
        installation.saveInBackground();

        // Runs after Parse.initialize, which ParseUser calls in loginToParse require.
        loginToParse(false);
    }

    public void stopBleService() {
        // Stops the service started in onCreate; while bleConnection is still bound, Android keeps
        // the service alive until it is unbound.
        final Intent intent = new Intent(getInstance().getBaseContext(), bleService.class);
        getInstance().getBaseContext().stopService(intent);
    }

    /***********************************************************
    * getAppContext
    * return app
    ***********************************************************/
    public Context getAppContext() {
        // Returns the same object as getInstance, so it is null before onCreate.
        return instance;
    }

    /***********************************************************
     * bleConnection
     * Keeps a reference to the bound BLE service
     ***********************************************************/
    private ServiceConnection bleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only the first connection stores the service; later callbacks are ignored while
            // serviceBound is true.
            if (!serviceBound) {
                // The cast assumes the service's onBind returns its LocalBinder.
                com.lorravan.smartdiaper.bt.bleService.LocalBinder binder = (com.lorravan.smartdiaper.bt.bleService.LocalBinder) service;
                bleService = binder.getService();
                serviceBound = true;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away; it unbinds and clears the flag but
            // leaves the bleService reference as it was.
            DiaperApplication.getInstance().getApplicationContext().unbindService(bleConnection);
            serviceBound = false;
        }
    };

    /***********************************************************
     * networkReceiver
     * handles network connection change
     ***********************************************************/
    BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Connectivity broadcasts come for both gained and lost links; a login is tried only
            // when the network is available, and loginToParse returns early if a user is already
            // authenticated.
            if (NetworkUtils.isNetworkAvailable()) {
                Log.d("Network Available ", "Flag No 1");
                loginToParse(false);
            }
        }
    };

    /***********************************************************
     * getGaTracker
     * Lazily creates the analytics tracker
     ***********************************************************/
    public synchronized Tracker getGaTracker() {
        if (analyticsTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // The tracker's settings come from the R.xml.global_tracker resource.
            analyticsTracker = analytics.newTracker(R.xml.global_tracker);
            analyticsTracker.enableExceptionReporting(true);
            analyticsTracker.enableAdvertisingIdCollection(true);
            analyticsTracker.enableAutoActivityTracking(true);
        }


        return this.analyticsTracker ;
    }

    /***********************************************************
     * onCreate
     * Can also be used to initialize class static variables that are
     * shared between all app activities
     ***********************************************************/
    @Override
    public void onCreate() {
        // called once -- on app create. not on every acitvity as this is an app-level file

        super.onCreate();

        // Assigned first because initParse, stopBleService and the binding code below all go
        // through getInstance().
        this.instance = (DiaperApplication) getApplicationContext();


        activityTracker = new SDAppLifeCycleManager();
        // Registered before any activity starts, so foreground state is tracked from the first
        // activity on.
        registerActivityLifecycleCallbacks(activityTracker);
        Log.d(logTag, "onCreate: app visibility:" + activityTracker.isAppInForeground());

        // Register for network connections
        IntentFilter intFilter = new IntentFilter();
        // Any connectivity change triggers networkReceiver, which tries to log in again.
        intFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getBaseContext().registerReceiver(networkReceiver, intFilter);

        Iconify.with(new FontAwesomeModule());
        // Parse must be initialized before the login and installation calls made inside initParse.
        initParse();

        // Both calls create their singletons now; the returned objects are not kept.
        PeripheralsManager.getInstance();

        FirmwareUpdateManager.getInstance();

        // check if anything tampered with locally
        exitIfTampered(this);

        if (!serviceBound) {
            Intent i = new Intent(getInstance().getBaseContext(), bleService.class);
            // Starting the service before binding keeps it running after an unbind, until
            // stopBleService stops it.
            getInstance().getBaseContext().startService(i);
            getInstance().getBaseContext().bindService(i, bleConnection, Context.BIND_AUTO_CREATE);
        }

        // Creates the tracker on this first call.
        getGaTracker().enableAdvertisingIdCollection(true);
        // Runs last, after instance is set, since it needs getPackageManager on this application.
        refreshInstallState();
    }
    
    @Override
    public void onTerminate() {
        // Logs an app-terminated entry before the superclass call; Android calls onTerminate only
        // in emulated processes, not on production devices.
        DisconnectEventLogger del = DisconnectEventLogger.getInstance();
        del.logDisconnect(null, "------APP TERMINATED ----");
        super.onTerminate();
    }
}
