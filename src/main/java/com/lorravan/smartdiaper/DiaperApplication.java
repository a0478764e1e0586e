/*
 * Sets up the whole app process at startup. onCreate records a static instance that the static
 * helpers below depend on, registers activity lifecycle tracking and a connectivity receiver, and
 * initializes Parse, which saves the installation and starts a background login. It then creates
 * the peripheral and firmware manager singletons and runs the device check, which can end the
 * process. Last, it starts and binds the BLE service. Each later connectivity change retries the
 * login, and the login returns early once a session is authenticated.
 */
package com.lorravan.smartdiaper;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.lorravan.smartdiaper.bt.PeripheralsManager;
import com.lorravan.smartdiaper.bt.bleService;
import com.lorravan.smartdiaper.bt.firmware.FirmwareUpdateKickoffManager;
import com.lorravan.smartdiaper.util.DisconnectEventsManager;
import com.lorravan.smartdiaper.util.InternetReachability;
import com.lorravan.smartdiaper.util.SDAppLifeCycleManager;
import com.lorravan.smartdiaper.util.SystemProperties;
import com.lorravan.smartdiaper.util.productinfohelp;
import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;

public class DiaperApplication extends Application {

  private static String TAG = "DiaperApp";
  public static boolean exitOnDFU;
  /**
   * Set in onCreate and null before it, so getInstance, isDebuggable, getAppContext and
   * getShouldUseFilesDir must not be used earlier.
   */
  private static DiaperApplication mInstance;
  /**
   * Static counters, starting at zero, that saveBothUIDB increments for add and remove calls; they
   * only ever grow.
   */
  private static int bothUIDBAdd, bothUIDBRemove;
  // Single quick switch:
  static final boolean isDebugging = false;
  /**
   * Taken from the binder on the first connection only; later connections while mBound is true
   * leave it unchanged.
   */
  bleService mService;

  boolean mBound = false;
  /**
   * Set only through SetForeGroundStatus and kept apart from the state that SDAppLifeCycleManager
   * tracks.
   */
  boolean isForeGround = false;

  public SDAppLifeCycleManager appLifeCycleMgr = null;


  public static DiaperApplication getInstance() {
    return mInstance;
  }

  public void saveBothUIDB(boolean add) {
    if (add)
      bothUIDBAdd++;
    else
      bothUIDBRemove++;
  }

  public void SetForeGroundStatus(boolean aForeGround) {
    this.isForeGround = aForeGround;
  }

  public boolean GetForeGroundStatus() {
    return this.isForeGround;
  }

  private ServiceConnection mConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
      // We've bound to LocalService, cast the IBinder and get LocalService instance
      if (!mBound) {
        // The cast succeeds only when the bound service hands back its LocalBinder, which is what
        // a bind to bleService returns.
        bleService.LocalBinder binder = (bleService.LocalBinder) service;
        mService = binder.getService();
        mBound = true;
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Clears mBound so that the next onServiceConnected takes the new binder instead of being
      // ignored.
      getApplicationContext().unbindService(mConnection);
      mBound = false;
    }
  };


  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(newBase);
    // MultiDex.install has to run here, before onCreate, so that classes in secondary dex files
    // can be loaded by the startup code.
    MultiDex.install(this);
  }


  @Override
  public void onCreate() {
    super.onCreate();

    mInstance = (DiaperApplication) getApplicationContext();
    this.appLifeCycleMgr=new SDAppLifeCycleManager();
    registerActivityLifecycleCallbacks(appLifeCycleMgr);


    Log.d(TAG, "onCreate: app visibility:"+ SDAppLifeCycleManager.isAppInForeground());

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    // A connectivity broadcast invokes mReceiver, which retries the Parse login once the network
    // is back.
    getBaseContext().registerReceiver(mReceiver, intentFilter);
    Iconify.with(new FontAwesomeModule());
    // Parse is initialized before checkD, so the installation save and login are already queued
    // even if checkD then exits.
    connectP();
    // Start up the managers as well:
    PeripheralsManager.getInstance();
    FirmwareUpdateKickoffManager.getInstance();
    // checkD may call System.exit, so the service start below runs only on builds and devices that
    // pass the check.
    checkD(this);


    if (!mBound) {
      Intent btsvcintent = new Intent(getInstance().getBaseContext(), bleService.class);
      // From API 26 on, a service started while the app may be in the background has to be started
      // as a foreground service.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        //noinspection NewApi
        getInstance().getBaseContext().startForegroundService(btsvcintent);
      } else {
        getInstance().getBaseContext().startService(btsvcintent);
      }
      // The service is both started and bound: starting keeps it running on its own, and binding
      // supplies mService through mConnection.
      getInstance().getBaseContext().bindService(btsvcintent, mConnection, Context.BIND_AUTO_CREATE);
    }
  }


  void connectP() {
    productinfohelp cInfo = new productinfohelp();

    String appid;

    // The debuggable flag selects between the debug and production app ids from productinfohelp,
    // the same test that loginToP uses for credentials.
    if ((getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      appid = cInfo.nameDebug();
    } else {
      appid = cInfo.nameProd();
    }
    Parse.initialize(new Parse.Configuration.Builder(this)
            .server(cInfo.domain())
            .applicationId(appid)
            .clientKey("")
            .enableLocalDataStore()
            .build()
    );
    ParseInstallation installation = ParseInstallation.getCurrentInstallation();
    // Save deviceID with self owner Tag here.
    String selfOwnerTagName = "SmartDiaper Adult User" + Build.MODEL;
    // The tag is the prefix followed directly by the model with no separator, e.g. model "Pixel 7"
    // gives a one-element array ["SmartDiaper Adult UserPixel 7"].
    JSONArray deviceIDI = new JSONArray();
    deviceIDI.put(selfOwnerTagName);
    installation.put("device_id", deviceIDI);
    installation.saveInBackground();
    loginToP(false);
  }

  /**
   * Logs in with fixed credentials that depend on the build type. With attemptLogout true it logs
   * out first and starts the login only from a successful logout callback. It does nothing without
   * internet or when a session is already authenticated.
   */
  void loginToP(boolean attemptLogout) {
    productinfohelp cInfo = new productinfohelp();
    if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().isAuthenticated()) {
      Log.d(TAG, "loginToP: p done no need to continue, already authed.");
      return;
    }

    String UserName, Password;

    if ((getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      Password = cInfo.passwordDebug();
      UserName = "test1";
    } else {
      Password = cInfo.passwordProd();
      UserName = "generic_user";
    }

    try {
      // This can throw IllegalStateException; it is caught and logged so that the login attempt
      // below still runs.
      ParseUser.enableRevocableSessionInBackground();
    } catch (IllegalStateException e) {
      Log.e(TAG, "loginToP: login p enableRevocableSessionInBackground exception: " + e.toString());
    }

    // Without a connection nothing is attempted here; the next connectivity broadcast calls this
    // method again.
    if (InternetReachability.isInternetConnectionAvailable()) {

      if (attemptLogout) {
        final String pUserName = UserName;
        final String pPassword = Password;

        // On a logout error the login is skipped, so the user stays logged out until the next
        // call.
        ParseUser.logOutInBackground(new LogOutCallback() {
          @Override
          public void done(ParseException e) {
            if (e != null) {
              Log.e(TAG, "logOutInBackground: error " + e.toString());
            } else{
              Log.d(TAG, "p done logout: OK!");
              ParseUser.logInInBackground(pUserName, pPassword,
                      new LogInCallback() {
                        public void done(ParseUser user, ParseException e) {
                          if (e != null) {
                            Log.e(TAG, "logInInBackground: error " + e.toString());
                          } else {
                            if (user != null) {
                              Log.d(TAG, "p done: OK!");
                            } else {
                              Log.e(TAG, "p done: failed!!!!!!!");
                              Log.e(TAG, "p done: " + e.toString());
                            }
                          }
                        }
                      }
              );

            }
          }
        });

      } else {
        ParseUser.logInInBackground(UserName, Password,
                new LogInCallback() {
                  public void done(ParseUser user, ParseException e) {
                    if (e != null) {
                      Log.e(TAG, "logInInBackground: error " + e.toString());
                    } else {
                      if (user != null) {
                        Log.d(TAG, "p done: OK!");
                      } else {
                        Log.e(TAG, "p done: failed!!!!!!!");
                        Log.e(TAG, "p done: " + e.toString());
                      }
                    }
                  }
                }
        );
      }
    }
  }


  /**
   * Runs on every connectivity broadcast; because loginToP returns early for an authenticated
   * user, repeated broadcasts do not log in again.
   */
  BroadcastReceiver mReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (InternetReachability.isInternetConnectionAvailable()) {
        Log.d("Network Available ", "Flag No 1");
        loginToP(false);
      }
    }
  };

  public void StopServices() {
    Intent btsvcintent = new Intent(getInstance().getBaseContext(), bleService.class);
    getInstance().getBaseContext().stopService(btsvcintent);
  }

  @Override
  public void onTerminate() {
    // getInstance is called first so that the singleton exists before the static addEvent records
    // the termination marker.
    DisconnectEventsManager.getInstance();
    DisconnectEventsManager.addEvent(null, "------APP TERMINATED ----");
    super.onTerminate();
  }

  public Context getAppContext() {
    return mInstance;
  }

  public static File getShouldUseFilesDir() {
    return DiaperApplication.getInstance().getFilesDir();
  }


  /**
   * isTestBuild always returns false, so any debuggable build exits. A release build exits only
   * when checkEmulator is true. For example, a release build whose Build.FINGERPRINT starts with
   * "generic" gives isDebuggable false and checkEmulator true, so the process exits.
   */
  public static void checkD(Context context) {
    Log.d(TAG, "checkD: "+Build.FINGERPRINT + " " + Build.MODEL
            + " " + Build.MANUFACTURER + " " + Build.BRAND);

    Log.d(TAG, "checkD: checkEmulator()"+checkEmulator());

    // Exit on debuggable builds, and on emulators for release builds.
    if ((!isTestBuild() && isDebuggable()) || (checkEmulator() && !isDebuggable()))
      exitApp();

  }

  private static boolean isDebuggable() {
    return (getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }

  private static boolean isTestBuild() {
    return false;
  }

  /**
   * getPackageGids throws NameNotFoundException for a package that is not installed, and that
   * exception is turned into false.
   */
  private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
    try {
      packageManager.getPackageGids(packagename);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }


  private static void exitApp() {
    System.exit(0);

  }

  /**
   * Returns true if any one of the property or Build field tests matches. For example, model
   * "Android SDK built for x86" matches by itself.
   */
  public static boolean checkEmulator() {
    boolean foundEm = false;
    try {
      // An exception from either property read, or from contains or equals on its result, goes to
      // the catch and leaves foundEm false.
      boolean hw = SystemProperties.get("ro.hardware").contains("goldfish");
      boolean pm = SystemProperties.get("ro.product.model").equals("sdk");
      Log.d(TAG, "checkEmulator: " + hw + "  " + pm);
      foundEm = hw ||
              pm ||
              Build.FINGERPRINT.startsWith("generic") ||
              Build.FINGERPRINT.startsWith("unknown") ||
              Build.MODEL.contains("google_sdk") ||
              Build.MODEL.contains("Emulator") ||
              Build.MODEL.contains("Android SDK built for x86") ||
              Build.MANUFACTURER.contains("Genymotion") ||
              (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
              "google_sdk".equals(Build.PRODUCT);
    } catch (Exception e) {
      // Unknown, so we assume we are on a real device to allow running too.
    }
    return foundEm;
  }

  /**
   * Sets the process default locale and applies a fresh Configuration holding that locale to the
   * given context's resources. lang is a language code such as "en".
   */
  public static void setLocale(Context con, String lang) {
    Locale myLocale = new Locale(lang);
    Locale.setDefault(myLocale);
    Configuration conf = new Configuration();
    conf.locale = myLocale;
    con.getResources().updateConfiguration(conf, con.getResources().getDisplayMetrics());
  }
}
