/*
 * Polls connected sensors for firmware updates and stages downloaded images for DFU. A timer,
 * started by the singleton's constructor, posts checkAllPeripherals to the main thread every 15
 * minutes. For each connected sensor, that check either asks the sensor to enter DFU mode when a
 * newer downloaded image is already recorded, or queries the Parse firmware_updates table and
 * downloads the first newer image with Volley. State shared between runs lives in
 * fwdownload.properties under the files root, keyed by sensor MAC plus _REMOTE for the source URL
 * or _LOCAL for the saved path.
 */
package tw.com.quaravio.smartdiaper.bt.firmware;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.bluetooth.PeripheralsManager;
import tw.com.quaravio.smartdiaper.peripheral.ConnectionState;
import tw.com.quaravio.smartdiaper.peripheral.PeripheralManager;
import com.lorravan.smartdiaper.util.InputStreamVolleyRequest;

public class FirmwareUpdateManager {

    // Singleton
    private static FirmwareUpdateManager instance = null;
    /**
     * Its single background thread runs the repeating check, which is scheduled once by the
     * constructor, so polling starts only after getInstance is first called.
     */
    static Timer timer = new Timer();

    private FirmwareUpdateManager() {
        // 15 * 60 = 900 seconds, so the first check runs 15 minutes after construction and then
        // every 15 minutes.
        scheduleUpdateChecks(15 * 60);
    }

    /**
     * Creates the singleton on the first call, which also starts the polling.
     */
    public static FirmwareUpdateManager getInstance() {
        if (instance == null) {
            instance = new FirmwareUpdateManager();
        }
        return (instance);
    }

    /**
     * Extracts major, minor and type from a firmware URL or path. Any part it cannot parse keeps
     * its default of 0 or EMPTY, and failures are only logged, so callers always get a
     * FirmwareVersion.
     */
    static FirmwareVersion parseVersion(String file_url) {
        FirmwareVersion firmwareVersion = new FirmwareVersion();

        String failureString = "";

        // Matches a 'v' with no underscore anywhere after it, then everything up to any character
        // followed by 'zip', since the dots are unescaped. For '.../fw_Jv1.5.zip' the match starts
        // at 'v', and the substring below is '1.5.zip'.
        Pattern p = Pattern.compile("v(?!.*.*_)(.*.*).zip");
        Matcher m = p.matcher(file_url);

        if (m.find()) {
            String versionString = file_url.substring(m.start() + 1, m.end());
            // Splitting '1.5.zip' on dots gives ['1','5','zip']; only the first two parts are
            // used, giving major 1 and minor 5.
            String[] versionParts = versionString.split("[.]");
            if (versionParts.length >= 2) {
                Integer major = null, minor = null;
                // Each part is parsed on its own, so '1.x.zip' still yields major 1 with minor
                // left at 0.
                try {
                    major = Integer.parseInt(versionParts[0]);
                } catch (NumberFormatException nfex) {
                    nfex.printStackTrace();
                }
                if (major != null) {
                    firmwareVersion.major = major;
                }
                try {
                    minor = Integer.parseInt(versionParts[1]);
                } catch (NumberFormatException nfex) {
                    nfex.printStackTrace();
                }
                if (minor != null) {
                    firmwareVersion.minor = minor;
                }
            } else {
                failureString += "Unable to get major and minor version! ";
            }

            // Type is the character just before the first 'v' in the whole string that is preceded
            // by anything other than an underscore; in '.../fw_Jv1.5.zip' that is 'J', which maps
            // to HOME.
            p = Pattern.compile("(?!\\_)(.)v");
            m = p.matcher(file_url);
            if (m.find()) {
                String typeString = file_url.substring(m.start(), m.start() + 1);
                Log.d("FUKickoffManager", "versionTypeString: " + typeString);
                FirmwareType fType = FirmwareType.fromCode(typeString);
                // An unknown letter leaves the type EMPTY, which isNewerFirmware can only match
                // against a current version that is also EMPTY.
                if (FirmwareType.EMPTY != fType) {
                    firmwareVersion.type = fType;
                } else {
                    failureString += "Invalid firmware type received: " + typeString;
                }
            } else {
                failureString += "Unable to get firmware type!\n";
            }
        }

        if (failureString != "") {
            Log.e("FUKickoffManager", "failureString: " + failureString);
        }

        return firmwareVersion;
    }

    /**
     * The TimerTask runs on the timer thread and only posts the check to the main looper, so
     * checkAllPeripherals always runs on the main thread.
     */
    private static void scheduleUpdateChecks(int intervalInSeconds) {

        DiaperApplication.getInstance();

        // Both the delay and the period are in milliseconds, so 900 seconds becomes 900000, and
        // the task repeats at that fixed delay.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        checkAllPeripherals();
                    }
                };

                new Handler(Looper.getMainLooper()).post(runnable);

            }
        }, intervalInSeconds * 1000, intervalInSeconds * 1000);
    }

    /**
     * Records the row's URL under '<sensor_uuid>_REMOTE', then fetches the file asynchronously. On
     * success, the bytes are saved in the files root and that path is stored under
     * '<sensor_uuid>_LOCAL', which checkUpgradeForSensor reads on a later poll. A row whose
     * sensor_uuid is empty is saved under the bare keys '_REMOTE' and '_LOCAL'.
     */
    static void downloadFirmware(final ParseObject firmware) {
        final String sensor_uuid = (String) firmware.get("sensor_uuid");
        final String firmware_url = (String) firmware.get("firmware_url");

        FirmwareUpdateManager.saveEntry(sensor_uuid + "_REMOTE", firmware_url);

        Volley.newRequestQueue(DiaperApplication.getInstance());
        // method 0 is a GET request
        InputStreamVolleyRequest byteArrayRequest = new InputStreamVolleyRequest(Request.Method.GET, firmware_url,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        // A null body is ignored, leaving only the _REMOTE entry saved.
                        if (response != null) {
                            // file name is taken from the URL
                            String target = "" + firmware_url;
                            // File.getName keeps the text after the last '/', so
                            // '.../fw_Jv1.5.zip' is saved as 'fw_Jv1.5.zip'; a file of the same
                            // name is overwritten.
                            File file = new File(target);
                            String filename = file.getName();
                            String localPath;
                            FileOutputStream outputStream;

                            try {
                                // If anything here throws before saveEntry, the _LOCAL entry keeps
                                // its old value.
                                localPath = DiaperApplication.getFilesRoot() + File.separator + filename;
                                outputStream = new FileOutputStream(localPath);
                                outputStream.write(response);
                                outputStream.close();

                                FirmwareUpdateManager.saveEntry(sensor_uuid + "_LOCAL", localPath);

                                Log.e("KEY_ERROR", "Download complete.");

                                // Volley delivers this callback on the main thread, so showing the
                                // Toast here is allowed.
                                Toast.makeText(DiaperApplication.getInstance(), "Download complete.", Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                Log.e("KEY_ERROR", "UNABLE TO DOWNLOAD FILE");
                                e.printStackTrace();

                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only printed and no _LOCAL entry is written, so a later poll that
                // still finds a newer row tries again.
                error.printStackTrace();
            }
        }, null);

        // The HurlStack makes this queue use HttpURLConnection.
        Volley.newRequestQueue(DiaperApplication.getInstance(), new HurlStack()).add(byteArrayRequest);
    }

    /**
     * Read-modify-write of the whole properties file: existing entries are loaded first because
     * store rewrites every key. IO errors are printed and the key is not saved.
     */
    public static void saveEntry(String key, String val) {

        Properties prop = new Properties();
        OutputStream output = null;

        try {
            File file = new File(DiaperApplication.getFilesRoot(), "fwdownload.properties");
            // keep the entries already saved (other sensors, the remote URL)
            if (file.exists()) {
                try (FileInputStream input = new FileInputStream(file)) {
                    prop.load(input);
                }
            }
            // Opening this stream truncates the file, which is why the old entries must already be
            // in prop.
            output = new FileOutputStream(file);

            // set the properties value
            prop.setProperty(key, val);

            // save properties to the app's files folder
            prop.store(output, null);

        } catch (IOException io) {
            io.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Finds the first firmware_updates row that applies to this sensor and is newer than its app
     * version, and starts downloading it; the work completes asynchronously.
     */
    public static void queryFirmwareUpdates(final PeripheralManager mCurrentBle) {
        ParseQuery.getQuery("firmware_updates").whereEqualTo("sensor_uuid", mCurrentBle.macAddress);
        ParseQuery.getQuery("firmware_updates").whereEqualTo("sensor_uuid", "");

        // This query has no constraint, so every firmware_updates row comes back, and matching to
        // the sensor happens in the callback.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("firmware_updates");
        // Descending order puts rows with a non-empty sensor_uuid before generic rows whose id is
        // empty, so a sensor-specific image is preferred when both are newer.
        query.orderByDescending("sensor_uuid");

        query.findInBackground(new FindCallback<ParseObject>() {

                    // Holds the chosen row. It belongs to this one callback object, so it starts
                    // null for each query.
                    private ParseObject matchedFirmware = null;

                    // Called when the query completes
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            Log.d("score", "Retrieved " + objects.size() + " firmwares");
                            //need to check each download for currency here for each bluetooth entries

                            for (ParseObject firmwareRow : objects) {

                                Log.i("FUKickoffManager", "sensor id: X_" + firmwareRow.getString("sensor_uuid") + ("_X") + ' ' + "file_url: " + firmwareRow.getString("firmware_url"));

                                final String sensor_uuid = firmwareRow.getString("sensor_uuid");
                                // A row applies when its sensor_uuid equals this sensor's MAC
                                // address or is empty.
                                if (sensor_uuid.equals(mCurrentBle.macAddress) || sensor_uuid.equals("")) {
                                    String firmware_url = firmwareRow.getString("firmware_url");

                                    // The first applicable row whose file name parses as newer
                                    // wins and the loop stops, so at most one download starts per
                                    // query.
                                    if (FirmwareUpdateManager.isNewerFirmware(mCurrentBle.firmwareVersions, firmware_url)) {
                                        matchedFirmware = firmwareRow;
                                        break;
                                    }
                                }
                            }
                            if (matchedFirmware != null)
                                downloadFirmware(matchedFirmware);
                        } else {
                            Log.d("score", "Error: " + e.getMessage());
                        }
                    }
                }


        );
    }

    /**
     * Returns true only when both types are equal and the candidate has a higher major, or an
     * equal major and a higher minor. With current HOME 1.5: file HOME 2.0 gives true, HOME 1.6
     * true, HOME 1.5 false, HOSPITAL 2.0 false. Two unparsed versions are both EMPTY 0.0, so the
     * result is false.
     */
    static boolean isNewerFirmware(VersionRegistry firmwareVersions, String file_url) {
        // check if firmwareName is newer than Application firmware version!

        FirmwareVersion versionToDownload = FirmwareUpdateManager.parseVersion(file_url);
        FirmwareVersion currentVersion = firmwareVersions.parseVersion(UartMessageId.AppVersion);

        Log.d("FUKickoffManager", "ToDownloadFirmwareIsNewer: NEW version " + versionToDownload.major + " " + versionToDownload.minor);
        Log.d("FUKickoffManager", "ToDownloadFirmwareIsNewer: Current version " + currentVersion.major + " " + currentVersion.minor);

        boolean isNewer = false;
        if (versionToDownload.type == currentVersion.type) {
            if (versionToDownload.major > currentVersion.major) {
                isNewer = true;
            } else if (versionToDownload.major >= currentVersion.major) {
                if (versionToDownload.minor > currentVersion.minor) {
                    isNewer = true;
                }
            }
        }
        return (isNewer);
    }

    /**
     * Returns the value stored under key, or null when the file is missing, the key is absent or
     * reading fails; it never creates the file.
     */
    public static String readEntry(String key) {

        InputStream input = null;
        String value = null;


        Properties prop = new Properties();

        try {
            File file = new File(DiaperApplication.getFilesRoot(), "fwdownload.properties");
            if (!file.exists()) {
                Log.e("FUKickoffManager", "readEntry: No Firmware to install! Firmware file does not exist!");
                return (value);
            }
            input = new FileInputStream(file);

            // load a properties file
            prop.load(input);

            // get the property value

            value = prop.getProperty(key);

        } catch (IOException io) {
            io.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return value;
    }

    /**
     * Returns the path of a downloaded image ready to flash onto this sensor, or null. The path is
     * rejected when the AppVersion is still '?', the sensor is not connected, the file is gone or
     * the image is not newer. Each failing check overwrites errorString, so only the last failure
     * is logged.
     */
    public static String checkUpgradeForSensor(PeripheralManager mCurrentBle) {

        String fileToUpdate;
        String localFile = null, remoteFile = null, errorString = "";

        if (mCurrentBle.macAddress == "UNKNOWN") {
            errorString = "No Firmware to install!";
        }
        localFile = FirmwareUpdateManager.readEntry(mCurrentBle.macAddress + "_LOCAL");
        // This is the generic entry written for rows with an empty sensor_uuid, used only when the
        // sensor has no entry of its own.
        remoteFile = FirmwareUpdateManager.readEntry("_LOCAL");
        fileToUpdate = localFile != null ? localFile : remoteFile;
        if (fileToUpdate == null) {
            errorString = "No Firmware to install!";
        } else {
            // VersionRegistry starts every component at '?' until the sensor reports a version.
            String currentVersion = mCurrentBle.firmwareVersions.getVersion(UartMessageId.AppVersion);
            if (currentVersion.equals("?")) {
                errorString = "Unable to update without knowing peripheral version number!\n" +
                        "Aborting DFU!";
            }


            // check if connected
            boolean isConnected = mCurrentBle.getConnectionState().getLabel().equals(ConnectionState.Connected.getLabel());
            Log.d("FUKickoffManager", "checkToUpgradeSpecficSensorFirmware: X !!!! = " + isConnected);
            if (!isConnected) {
                errorString = "Sensor not connected! Aborting DFU!";
            }

            File file = new File(fileToUpdate);
            if (!file.exists()) {
                errorString = "No Firmware to install! Firmware file does not exist!";
            }

            if (!isNewerFirmware(mCurrentBle.firmwareVersions, fileToUpdate)) {
                errorString = "Firmware to download is not newer than current version!";
            }
        }
        // Any recorded error discards the path, so callers see either null or a file that passed
        // every check.
        if (!errorString.equals("")) {
            Log.e("FUKickoffManager", "Unastatic ble to upgrade firmware: " + errorString);
            fileToUpdate = null;
        }
        return (fileToUpdate);
    }

    /**
     * Runs one poll. If any sensor's firmwareUpdateState is not NotStarted, nothing is done this
     * round. Otherwise connected sensors are visited in list order, and the first with a usable
     * downloaded image is told to enter DFU mode.
     */
    public static void checkAllPeripherals() {
        Log.d("FUKickoffManager", "performUpdateCheckForAllPeripherals");

        boolean stopPoll = false;

        for (PeripheralManager peripheral : PeripheralsManager.getInstance().getPeripherals()) {
            // The check stops at the first sensor already past NotStarted, so a single update in
            // progress blocks all others.
            if (!peripheral.firmwareUpdateState.equals(UpdateState.NotStarted)) {
                stopPoll = true;
                Log.d("FUKickoffManager", "performUpdateCheckForAllPeripherals: Cannot continue updates as " + peripheral.btName + "is already updating!");
                break;
            }
        }

        if (!stopPoll) {
            for (PeripheralManager peripheral : PeripheralsManager.getInstance().getPeripherals()) {

                if (peripheral.getConnectionState().equals(ConnectionState.Connected)) {

                    String filePath = checkUpgradeForSensor(peripheral);
                    if (filePath != null) {
                        // Only one sensor enters DFU per poll; sensors later in the list wait for
                        // the next round, and this sensor starts no query.
                        peripheral.enterDfuMode();
                        break;
                    }

                    // The query and any download finish asynchronously, so the new file is only
                    // picked up by checkUpgradeForSensor on a later run.
                    queryFirmwareUpdates(peripheral);
                }
            }

        }
    }

}
