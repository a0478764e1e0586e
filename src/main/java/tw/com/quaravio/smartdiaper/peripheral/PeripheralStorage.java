/*
 * Keeps peripheral profiles in the Parse local datastore, under a class named after the app
 * package, and pins each object under its upper-cased MAC address. storePeripheral copies a
 * PeripheralManager's fields into the first object found for its MAC, or into a new one, then
 * broadcasts PeripheralAddNotification. loadStoredPeripherals rebuilds PeripheralManager objects
 * in added_at order and advances each age by the months since it was set. removePeripheral finds
 * objects by MAC in the background, unpins and deletes them, and drops the address from the stored
 * list of connected devices.
 */
package tw.com.quaravio.smartdiaper.peripheral;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.broadcast.NotificationType;
import com.lorravan.smartdiaper.util.TinyDB;

public class PeripheralStorage {

    //
    // Load peripheral objects from the local datastore, optionally filtered by MAC address.
    //
    static List<ParseObject> queryStoredPeripherals(String macAddress) {

        // Stays empty when the query throws ParseException.
        List<ParseObject> rval = new ArrayList<ParseObject>();

        String packageName = DiaperApplication.getInstance().getAppContext().getPackageName();

        ParseQuery<ParseObject> query = ParseQuery.getQuery(packageName);
        query.fromLocalDatastore();
        query.orderByAscending("added_at");

        // A null address returns every stored peripheral. Otherwise the query matches the
        // upper-cased mac field, so the letter case the caller uses does not matter.
        if (macAddress != null) {
            query.whereEqualTo("mac", macAddress.toUpperCase());
        }

        try {
            // find runs the query on the calling thread and blocks until the datastore answers.
            rval = query.find();

        } catch (ParseException e) {
            Log.e("PeriphsDataStorageMgr","getStoredPeripheralDataAsParse: Error finding stored peripheral data: "+ e.getMessage());
        }

        return rval;
    }

    static void removePinnedObject(Object parseObjectForUnpin)
    {
        // The argument must be a ParseObject or the cast throws. The object is unpinned under its
        // upper-cased MAC label and deleted, then the same unpin is issued again in the
        // background. A failure in either step is only logged.
        final ParseObject pinnedObject = (ParseObject) parseObjectForUnpin;
        try {
            pinnedObject.unpin(pinnedObject.getString("mac").toUpperCase());
            pinnedObject.delete();
        } catch (ParseException e) {
            Log.d("PeriphsDataStorageMgr", "removePinnedParseObject: error removing " + pinnedObject.getString("mac") + " in datastore");
            e.printStackTrace();
        }

        pinnedObject.unpinInBackground(pinnedObject.getString("mac").toUpperCase(), new DeleteCallback() {
            @Override
            public void done(ParseException e) {

                if (e!=null)
                {
                    Log.d("PeriphsDataStorageMgr", "removePinnedParseObject: error removing " + pinnedObject.getString("mac") + " in datastore");
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Store/update a single peripheral in the Parse datastore.
     */
    public static void storePeripheral(PeripheralManager peripheral) {
        // A null MAC stores nothing and shows a toast instead.
        if (peripheral.macAddress != null) {

            /*
            Create or fetch existing ParseObject for the peripheral
             */
            List<ParseObject> perphData = queryStoredPeripherals(peripheral.macAddress);
            ParseObject object = null;
            // Results are ordered by added_at, so when several objects share the MAC, only the
            // oldest is updated.
            if (perphData.size() > 0) {

                object = perphData.get(0);
            } else {

                String packageName = DiaperApplication.getInstance().getAppContext().getPackageName();

                object = new ParseObject(packageName);
            }

            /*
            Set the stored fields
             */
            object.put("name", peripheral.name);
            object.put("btname", peripheral.btName);
            // uuid keeps the MAC in the case it was given, while mac holds it upper-cased. Lookups
            // use mac, and loading reads uuid.
            object.put("uuid", peripheral.macAddress);
            object.put("mac", peripheral.macAddress.toUpperCase());
            object.put("sex", peripheral.gender);
            object.put("age_in_months", peripheral.age);
            object.put("added_at", peripheral.addedAt);
            object.put("age_set", peripheral.ageSetTimestamp);
            object.put("last_soilage", peripheral.lastSoilageTime);

            // A failed pin is only printed; the add broadcast below still goes out, and the log
            // still says created.
            try {
                object.pin(peripheral.macAddress.toUpperCase());
            } catch (ParseException e) {
                e.printStackTrace();
            }


            Log.d("PeriphsDataStorageMgr", "storePeripheralData: created peripheral for " + peripheral.macAddress.toUpperCase());

            Intent intent = new Intent(String.valueOf(NotificationType.PeripheralAddNotification));
            intent.putExtra("UUID", peripheral.macAddress);
            intent.putExtra("NAME", peripheral.name);
            intent.putExtra("AGE", peripheral.age);
            intent.putExtra("GENDER", peripheral.gender);
            DiaperApplication.getInstance().sendBroadcast(intent);
        } else {
            Toast.makeText(DiaperApplication.getInstance(), "Unable to store long-term details, unable to retrieve MAC address!", Toast.LENGTH_SHORT).show();
        }

    }

    public static ArrayList<PeripheralManager> loadStoredPeripherals(String macAddress) {


        ArrayList<PeripheralManager> peripheralsDataSet = new ArrayList<PeripheralManager>();

        List<ParseObject> objects = queryStoredPeripherals(macAddress);
        for (ParseObject object : objects) {
            String uuid = object.getString("uuid");
            // The constructor gets the upper-cased uuid, while macAddress below is set to the
            // stored value as it was saved.
            PeripheralManager peripheral = new PeripheralManager(uuid.toUpperCase());
            peripheral.btName = object.getString("btname");
            peripheral.name = object.getString("name");
            peripheral.macAddress = object.getString("uuid");
            peripheral.gender = object.getString("sex");
            peripheral.age = object.getInt("age_in_months");
            peripheral.addedAt = object.getDate("added_at");

            // A missing age_set is treated as now, so no months are added for that object.
            if (object.getDate("age_set") == null) {
                peripheral.ageSetTimestamp = new Date();
            }

            else {
                peripheral.ageSetTimestamp = object.getDate("age_set");
            }

            /*
            Baby's age in the parse object is based on time last set. Update the age of the baby
            based on the current date and the last time the age was set.
             */
            peripheral.originalAge = peripheral.age;

            Calendar ageSetTime = new GregorianCalendar();
            ageSetTime.setTime(peripheral.ageSetTimestamp);

            Calendar now = new GregorianCalendar();
            now.setTime(new Date());

            // Months are counted from the calendar year and month only, ignoring the day. For
            // example, age set in November of one year and loaded in February of the next gives
            // 1*12 + (1 - 10) = 3 months.
            int monthsSinceAgeSet = (now.get(Calendar.YEAR) - ageSetTime.get(Calendar.YEAR)) * 12;
            monthsSinceAgeSet += now.get(Calendar.MONTH) - ageSetTime.get(Calendar.MONTH);

            // A zero or negative difference leaves the age as stored.
            if (monthsSinceAgeSet > 0) {
                peripheral.age += monthsSinceAgeSet;
            }

            Log.d("PeriphsDataStorageMgr", "getStoredPeripheralData: age for " + peripheral.btName + " set to " + peripheral.age);
            peripheral.lastSoilageTime = object.getDate("last_soilage");

            // The training parameters get the advanced age, not the stored one.
            peripheral.sensorState.setStatTrainingParams(peripheral.macAddress, peripheral.age, peripheral.gender);


            peripheralsDataSet.add(peripheral);

            Log.d("PeriphsDataStorageMgr", "getStoredPeripheralData: !!! Retrieved peripheral " + peripheral.macAddress);
        }

        return peripheralsDataSet;
    }


    /**
     * Both queries run in the background, so removal finishes after this method returns.
     */
    public static void removePeripheral(final String mac) {

        ParseQuery<ParseObject> query = new ParseQuery<>(DiaperApplication.getInstance().getAppContext().getPackageName());
        query.fromLocalDatastore();


        // Retrieve the objects
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                // This first query only logs every stored mac, and a failed query is dropped
                // without a log line.
                if (e != null) return;
                for (ParseObject parseObject : list) {
                    String allId = parseObject.getString("mac");
                    Log.d("PeriphsDataStorageMgr", "list: Found -" + allId + "- in datastore");

                }
            }
        });

        final ParseQuery<ParseObject> query2 = new ParseQuery<>(DiaperApplication.getInstance().getAppContext().getPackageName());

        Log.d("PeriphsDataStorageMgr", "removePeripheral: checking for " + mac.toUpperCase() + " in datastore");
        query2.fromLocalDatastore();
        query2.whereEqualTo("mac", mac.toUpperCase());

        // Retrieve the objects matching the MAC address
        query2.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e != null) return;
                for (Object parseObject : list) {
                    Log.d("PeriphsDataStorageMgr", "removePeripheral: Found " + mac + " in datastore");
                    removePinnedObject(parseObject);


                    // For each removed object, the address is removed in lower case from the
                    // stored connected-device list, and recordToggle(false) is called.
                    if (DiaperApplication.isAppInstalled()) {
                        TinyDB store = new TinyDB(DiaperApplication.getInstance().getAppContext());
                        ArrayList<String> connectedPeripherals = store.getListString("tinydb_ble_connected_device_address");

                        connectedPeripherals.remove(mac.toLowerCase());

                        store.putListString("tinydb_ble_connected_device_address", connectedPeripherals);

                        DiaperApplication.getInstance().recordToggle(false);
                    }

                }
            }
        });
    }
}
