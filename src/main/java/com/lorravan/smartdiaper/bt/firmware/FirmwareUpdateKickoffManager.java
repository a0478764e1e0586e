/*
 * Runs a repeating firmware update cycle for the Bluetooth sensors. A Timer fires every 15 minutes
 * and passes the check to the main thread. That check either starts DFU on a connected peripheral
 * that already has a newer firmware file downloaded, or queries the Parse firmware_updates table
 * and downloads a newer file for it. A download and a later install are linked through a
 * properties file in the app files directory: downloadFirmware records the URL and the local path
 * there under per-sensor keys, and checkToUpgradeSpecficSensorFirmware reads the path back on a
 * later pass. Versions are compared by parsing major, minor and type from the firmware file name.
 */
package com.lorravan.smartdiaper.bt.firmware;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.lorravan.smartdiaper.DiaperApplication;
import com.lorravan.smartdiaper.bt.PeripheralsManager;
import com.lorravan.smartdiaper.data.local.model.PeripheralManager;
import com.lorravan.smartdiaper.data.local.model.SensorConnectionState;
import com.lorravan.smartdiaper.util.InputStreamVolleyRequest;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FirmwareUpdateKickoffManager {
    /**
     * Value of sensor_uuid on a server row that applies to every sensor rather than to one MAC
     * address.
     */
    public static final String WILDCARD = "";
    public static final String TAG = "FUKickoffManager";
    /**
     * Suffixes added to a sensor key in the properties index: REMOTE keys hold the download URL
     * and LOCAL keys hold the path of the saved file.
     */
    public static final String REMOTE = "_REMOTE";
    public static final String LOCAL = "_LOCAL";

    //get an instance
    private static FirmwareUpdateKickoffManager mInstance = null;
    /**
     * Creates the single instance lazily, and its constructor starts the timer, so the first call
     * to getInstance is what starts the repeating update checks.
     */
    public static FirmwareUpdateKickoffManager getInstance()
    {
        if(mInstance == null) {
            mInstance = new FirmwareUpdateKickoffManager();
        }
        return mInstance;
    }
    private FirmwareUpdateKickoffManager(){
    triggerFirmwareDownloadUpdateAttempt(900); //check for firmware updates every 15 minutes
   }
    /**
     * Shared static Timer; its one background thread runs the scheduled task.
     */
    static Timer timer = new Timer();
    /**
     * Schedules a repeating task whose delay and period are both timerInterval seconds. With 900
     * that is 900000 ms, so the first check comes 15 minutes after construction, not at once.
     */
    private static void triggerFirmwareDownloadUpdateAttempt(int timerInterval) {
        DiaperApplication.getInstance();

        TimerTask updateCheckTask = new TimerTask() {
            @Override
            public void run() {

                Runnable r = new Runnable() {
                    public void run() {
                        performUpdateCheckForAllPeripherals();
                    }
                };
                // The TimerTask runs on the Timer's thread, so the check is posted to the main
                // looper and always executes on the main thread.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(r);
                // this code will be executed every timerInterval seconds on the main thread
            }
        };

        // schedule the task to run after timerInterval seconds and then every timerInterval seconds
        timer.schedule (updateCheckTask, 1000*timerInterval, 1000*timerInterval);
    }

    //if a connected peripheral has a newer local firmware file, start its DFU; otherwise look for a download on the server.
    //nothing is done while any peripheral is already updating.
    public static void performUpdateCheckForAllPeripherals()
    {
        Log.d(TAG, "performUpdateCheckForAllPeripherals");

        // if anything is already updating, DONT!
        for( PeripheralManager pm : PeripheralsManager.getInstance().get())
        {
            // Any status other than NotStarted, on any peripheral, skips the whole pass, so no new
            // DFU or download starts while one peripheral is mid-update.
            if(!pm.dfuStatus.equals(FirmwareUpdateStatus.NotStarted ))
            {
                Log.d(TAG, "performUpdateCheckForAllPeripherals: Cannot continue updates as " + pm.bluetoothName + "is already updating!");
                return;
            }
        }
        //check for all connected pms

        for( PeripheralManager pm : PeripheralsManager.getInstance().get())
        {
            // Peripherals that are not connected are skipped entirely: they are neither installed
            // nor checked for downloads.
            if(pm.getSensorConnectionState().equals(SensorConnectionState.Connected) )
            {
                if(  checkToUpgradeSpecficSensorFirmware(pm) != null )
                {
                    // Only the first connected peripheral with an installable file is put into
                    // DFU. The return ends the pass, so later peripherals wait for the next timer
                    // tick, while earlier ones in the list have already had their download check.
                    pm.enterDFU(); //if there is a new update, and the device is alright, then update!
                    return;
                }
                else
                {
                    checkToDownloadFirmware(pm);
                }
            }
        }
    }
    //looks on the server for a newer firmware for this sensor (or for all sensors) and downloads the first one found
    public static void checkToDownloadFirmware(final PeripheralManager myPeripheralManager)
    {
        ParseQuery<ParseObject> firmwareQueryForSpecificSensor =  ParseQuery.getQuery("firmware_updates");
        firmwareQueryForSpecificSensor.whereEqualTo("sensor_uuid", myPeripheralManager.macAddress);
        ParseQuery<ParseObject> firmwareQueryForWildcardSensor = ParseQuery.getQuery("firmware_updates");
        firmwareQueryForWildcardSensor.whereEqualTo("sensor_uuid", WILDCARD );
        // This query has no filter, so every firmware_updates row is fetched, ordered by
        // sensor_uuid descending. The callback itself picks the rows for this MAC address or for
        // WILDCARD.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("firmware_updates");
        query.orderByDescending("sensor_uuid");

        // Results arrive asynchronously in done. On an error only a log line is written and
        // nothing is downloaded.
        query.findInBackground(new FindCallback<ParseObject>() {
            private ParseObject firmwareDownloadInfo = null;
            public void done(List<ParseObject> results, ParseException e) {
                if (e == null) {
                    Log.d ("score", "Retrieved " + results.size() + " firmwares");
                    for (ParseObject val : results)
                    {
                        Log.i(TAG,"sensor id: X_" + val.getString("sensor_uuid")+"_X file_url: " + val.getString("firmware_url"));
                        String sensorId = val.getString("sensor_uuid");
                        //an empty sensor id marks a firmware meant for all sensors
                        if( sensorId.equals(myPeripheralManager.macAddress) || sensorId.equals(WILDCARD)  )
                        {
                            String fileURL = val.getString("firmware_url");
                            // A row qualifies only if its file name parses to a newer version of
                            // the same type. The first such row in the descending order is taken
                            // and the loop stops, so at most one download starts per call.
                            if( ToDownloadFirmwareIsNewer(myPeripheralManager.firmwareInfo, fileURL) )
                            {
                                firmwareDownloadInfo = val;
                                break;
                            }
                        }
                    }
                    if(firmwareDownloadInfo != null) {
                        downloadFirmware(firmwareDownloadInfo);
                    }

                } else {
                    Log.d("score", "Error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Returns true only when both versions have the same type and the parsed one is higher. With
     * the device at 35.6, a file at 35.7 or 36.0 gives true, while 35.6 or 34.9 gives false,
     * because the minor check also needs major to be at least equal.
     */
    static boolean ToDownloadFirmwareIsNewer(FirmwareInfo currentFwInfo, String newFirmwareURL)
    {
        FirmwareVersion fwToInstallVersion = getFirmwareVersionFromFilename(newFirmwareURL);

        boolean ToDownloadFirmwareIsNewer = false ;

        FirmwareVersion deviceFwAppVersion = currentFwInfo.getFirmwareVersionNumeric(FirmwareVersionType.AppVersion);
        Log.d(TAG, "ToDownloadFirmwareIsNewer: NEW version " + fwToInstallVersion.major + " " + fwToInstallVersion.minor);
        Log.d(TAG, "ToDownloadFirmwareIsNewer: Current version " + deviceFwAppVersion.major + " " + deviceFwAppVersion.minor);
        // A type mismatch, such as a file whose type could not be parsed set against a device with
        // a known type, always returns false.
        if(fwToInstallVersion.type == deviceFwAppVersion.type)
        {
            /* MAJOR RELEASE CHECKS*/
            if( fwToInstallVersion.major>deviceFwAppVersion.major  ) //major version has been increased
            {
                ToDownloadFirmwareIsNewer = true;
            }
            else if( (fwToInstallVersion.major>=deviceFwAppVersion.major) && (fwToInstallVersion.minor> deviceFwAppVersion.minor)   ) //if same major, but minor version has increased
            {
                ToDownloadFirmwareIsNewer = true;
            }

            return ToDownloadFirmwareIsNewer;
        }
        else
        {
            return false;
        }
    }
    //parse version number and firmware type from a filename like "...av35.6.zip"
    static FirmwareVersion getFirmwareVersionFromFilename(String fileName)
    {
        FirmwareVersion fwToInstallVersion = new FirmwareVersion();

        String failureString = "";
        //get app version info
        Pattern firmwareVersionPattern = Pattern.compile("v(?!.*.*_)(.*.*).zip");
        // The pattern finds a 'v' with no underscore anywhere after it and takes the rest of the
        // name up to the final "zip". For "fw_av35.6.zip" the substring after the 'v' is
        // "35.6.zip", which splits on dots into 35, 6 and zip.
        Matcher m = firmwareVersionPattern.matcher(fileName);
        if (m.find()) {

            String majorMinorFileSubstring = fileName.substring(m.start() + 1, m.end());
            String[] majorMinorString = majorMinorFileSubstring.split("[.]");
            if (majorMinorString.length >= 2) {
                Integer parseValue = null;
                // A part that is not an integer leaves its field at the default of 0 instead of
                // failing the whole parse.
                try {
                    parseValue = Integer.parseInt(majorMinorString[0]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (parseValue != null) {
                    fwToInstallVersion.major = parseValue;
                }
                parseValue = null;
                try {
                    parseValue = Integer.parseInt(majorMinorString[1]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (parseValue != null) {
                    fwToInstallVersion.minor = parseValue;
                }
            } else {
                failureString = "Unable to get major and minor version! ";
            }

            //get the version type character right before the 'v'
            Pattern firmwareVersionTypePattern = Pattern.compile("(?!\\_)(.)v");
            // The pattern takes the first character, other than an underscore, that comes directly
            // before a 'v'; in "fw_av35.6.zip" that is 'a'.
            Matcher mVersionType = firmwareVersionTypePattern.matcher(fileName);
            if (mVersionType.find()) {

                int start = mVersionType.start();
                int end = mVersionType.start() + 1;

                String versionTypeString = fileName.substring(start,end);
                Log.d(TAG, "versionTypeString: " + versionTypeString);
                FirmwareTypes t = FirmwareTypes.fromString(versionTypeString);
                // When FirmwareTypes.fromString returns EMPTY the letter was not recognised, and
                // the type then stays EMPTY.
                if (FirmwareTypes.EMPTY != t) {
                    fwToInstallVersion.type = t;
                } else {
                    failureString += "Invalid firmware type received: " + versionTypeString;
                }
            } else {
                failureString += "Unable to get firmware type!\n";
            }
        }

        if (failureString != "") {
            Log.e(TAG, "failureString: " + failureString);
        }
        // Failures are only logged. The caller always gets an object with any unparsed part left
        // at 0 or EMPTY, and a name with no match gives 0.0 of type EMPTY.
        return fwToInstallVersion;
    }
    /**
     * Records the remote URL under sensor_uuid+REMOTE before the request starts, then fetches the
     * file with Volley. Nothing is returned; the result shows up only in the properties index.
     */
    static void downloadFirmware(ParseObject object)
    {
        //download mUrl
        final String sensor_uuid = (String)object.get("sensor_uuid");
        final String mUrl = (String)object.get("firmware_url");

        writeEntry(sensor_uuid+REMOTE, mUrl);
        RequestQueue mRequestQueue = Volley.newRequestQueue(DiaperApplication.getInstance());

        InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, mUrl, //issues the get request; the response bytes are written to a local file
                new Response.Listener<byte[]>(){
                    @Override
                    public void onResponse(byte[] response) {
                        if (response!=null) {
                            try {
                                // The saved file is named after the last path segment of the URL.
                                // That keeps the version suffix that
                                // checkToUpgradeSpecficSensorFirmware later parses from the file
                                // name.
                                File urlFile = new File("" + mUrl);
                                String fileName = urlFile.getName();
                                String fileLocation = DiaperApplication.getShouldUseFilesDir() + File.separator   + fileName;

                                FileOutputStream outputStream;

                                // Any existing file with the same name in the files directory is
                                // overwritten.
                                outputStream = new FileOutputStream( fileLocation );
                                outputStream.write(response);
                                outputStream.close();

                                //if all of the above code succeeded, then write the new file file_url as the new firmware...
                                writeEntry(sensor_uuid+LOCAL,fileLocation);

                                Log.e("KEY_ERROR", "Download complete.");
                                Toast.makeText(DiaperApplication.getInstance(), "Download complete.", Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                // An exception during the write is logged, and the sensor's LOCAL
                                // entry is left unchanged.
                                Log.e("KEY_ERROR","UNABLE TO DOWNLOAD FILE");
                                e.printStackTrace();
                            }
                        }
                    }
                } ,new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are only printed, and the next timer pass checks again.
                error.printStackTrace();
            }
        }, null);
        mRequestQueue = Volley.newRequestQueue(DiaperApplication.getInstance(), new HurlStack());
        mRequestQueue.add(request);

    }
    String GetFirmwareFileFromIndex(String mac)
    {
       readEntry(mac+LOCAL);
       readEntry(LOCAL);
       return null;
    }
    //returns the local firmware file path if it can be installed on the sensor, otherwise null
    public static String checkToUpgradeSpecficSensorFirmware(PeripheralManager myPeripheralManager)
    {
        //holds the reason why no upgrade can be done, empty if it can
        String failureString  = myPeripheralManager.macAddress == "UNKNOWN" ? "No Firmware to install!" : "";
        String fwImageLocalFilePath;
        // A file for this specific sensor wins; the general LOCAL entry is used only when this MAC
        // address has none.
        fwImageLocalFilePath = readEntry(myPeripheralManager.macAddress+LOCAL);
        String fwGeneralImageLocalFilePath = readEntry(LOCAL);
        if(fwImageLocalFilePath == null)
        {
            fwImageLocalFilePath = fwGeneralImageLocalFilePath; //fall back to the firmware for all sensors
        }
        // Each check below overwrites failureString, so when several fail only the last reason is
        // logged. Any failure makes the method return null.
        if(fwImageLocalFilePath != null) {
            String onConnectAppVersionNumber = myPeripheralManager.firmwareInfo.getFirmwareVersionString(FirmwareVersionType.AppVersion);
            if( onConnectAppVersionNumber.equals("?"))
            {
                failureString = "Unable to update without knowing peripheral version number!\nAborting DFU!";
            }
            //assert sensor is connected
            boolean sensorIsConnected = myPeripheralManager.getSensorConnectionState().getValue().equals(SensorConnectionState.Connected.getValue());
            Log.d(TAG, "checkToUpgradeSpecficSensorFirmware: X !!!! = " + sensorIsConnected);
            if(!sensorIsConnected)
            {
                failureString = "Sensor not connected! Aborting DFU!";
            }

            //assert the firmware file exists
            if(!new File(fwImageLocalFilePath).exists())
            {
                failureString = "No Firmware to install! Firmware file does not exist!";
            }

            //assert that the file should be DFUd with is new
            if(!ToDownloadFirmwareIsNewer(myPeripheralManager.firmwareInfo, new File(fwImageLocalFilePath).getName()  ))
            {
                // The same comparison used for downloads runs here on the saved file's name, so a
                // file equal to or older than the running app version is not installed.
                failureString = "Firmware to download is not newer than current version!";
            }
        }
        else
        {
            failureString = "No Firmware to install!";
        }
        // Returns the path only when no check failed. performUpdateCheckForAllPeripherals treats
        // any non-null result as permission to call enterDFU.
        if(!failureString.equals(""))
        {
            Log.e(TAG,"Unastatic ble to upgrade firmware: "+ failureString);
            return null;
        }
        else {
            return fwImageLocalFilePath;
        }
    }
    /**
     * Rewrites the whole index. Existing entries are loaded first because opening the
     * FileOutputStream truncates the file; then the one key is set and all entries are stored
     * back.
     */
    public static void writeEntry(String key, String value) {
        Properties mProperties = new Properties();
        FileOutputStream mFileOutputStream = null;
        try {
            //keep the entries already in the index (other sensors, the remote URL)
            File f = new File(DiaperApplication.getShouldUseFilesDir(),"fwdownload.properties");
            if (f.exists()) {
                try (FileInputStream mFileInputStream = new FileInputStream(f)) {
                    mProperties.load(mFileInputStream);
                }
            }
            mFileOutputStream = new FileOutputStream(new File(DiaperApplication.getShouldUseFilesDir(),"fwdownload.properties"));
            mProperties.setProperty(key, value);
            mProperties.store(mFileOutputStream, null);
        } catch (IOException e) {
            // IOExceptions are printed, not thrown, so a caller cannot tell whether the entry was
            // saved.
            e.printStackTrace();
        } finally {
            if (mFileOutputStream != null) {
                try {
                    mFileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null when the index file does not exist yet, when the key is absent, or on a read
     * error; callers treat each case as no firmware available.
     */
    public static String readEntry(String key) {
        Properties mProperties = new Properties();
        FileInputStream mFileInputStream = null;
        try {
            //the properties file that indexes the downloaded firmware
            File f = new File(DiaperApplication.getShouldUseFilesDir(),"fwdownload.properties") ;
            if( !f.exists() )
            {
                Log.e(TAG, "readEntry: No Firmware to install! Firmware file does not exist!");
                return null;
            }
            mFileInputStream = new FileInputStream(f);
            mProperties.load(mFileInputStream);
            return mProperties.getProperty(key);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (mFileInputStream != null) {
                try {
                    mFileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
