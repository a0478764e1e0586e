/*
 * Persists paired diaper peripherals in the Parse local datastore. The app's package name is the
 * object class, and the upper-cased MAC address serves as both the query key and the pin label.
 * storePeripheralData upserts one record and broadcasts PeripheralAddNotification.
 * getStoredPeripheralData turns records back into PeripheralManager objects, advancing each stored
 * age by the calendar months since it was set. removePeripheral deletes matching records in the
 * background and drops the address from the TinyDB list of previously connected devices.
 */
package com.lorravan.smartdiaper.data.local.model;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.lorravan.smartdiaper.DiaperApplication;
import com.lorravan.smartdiaper.event.InAppMessageID;
import com.lorravan.smartdiaper.util.TinyDB;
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

public class PeripheralsDataStorageManager {

    static final String TAG = "PeriphsDataStorageMgr";


    public static void storePeripheralData(PeripheralManager thePeripheral) {

        // A null MAC stops here with a toast; nothing is stored or broadcast.
        if (thePeripheral.macAddress == null) {
            Toast.makeText(DiaperApplication.getInstance(), "Unable to store long-term details, unable to retrieve MAC address!", Toast.LENGTH_SHORT).show();
            return;
        }


        ParseObject parseobject = null;
        // Reuses the first existing record for this MAC, so repeated stores update it instead of
        // adding another.
        List<ParseObject> existingList = getStoredPeripheralDataAsParse(thePeripheral.macAddress);

        if (existingList.size() > 0) {
            parseobject = existingList.get(0);
        } else {
            parseobject = new ParseObject(DiaperApplication.getInstance().getAppContext().getPackageName());
        }

        parseobject.put("name", thePeripheral.storedName);
        parseobject.put("btname", thePeripheral.bluetoothName);
        // "uuid" keeps the MAC as given while "mac" holds it upper-cased; lookups match on "mac".
        parseobject.put("uuid", thePeripheral.macAddress);
        parseobject.put("mac", thePeripheral.macAddress.toUpperCase());
        parseobject.put("sex", thePeripheral.gender);
        parseobject.put("age_in_months", thePeripheral.ageInMonths);
        parseobject.put("added_at", thePeripheral.addedAt);
        parseobject.put("age_set", thePeripheral.ageSetTimeStamp);
        parseobject.put("last_soilage", thePeripheral.lastSoilageTime);

        try {
            // The pin label is the upper-cased MAC, the same label removePinnedParseObject unpins.
            // A pin failure is only logged, and the broadcast still goes out.
            parseobject.pin(thePeripheral.macAddress.toUpperCase());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "storePeripheralData: created peripheral for " + thePeripheral.macAddress.toUpperCase());


        Intent intent = new Intent(String.valueOf(InAppMessageID.PeripheralAddNotification));
        intent.putExtra("UUID", thePeripheral.macAddress);
        intent.putExtra("NAME", thePeripheral.storedName);
        intent.putExtra("AGE", thePeripheral.ageInMonths);
        intent.putExtra("GENDER", thePeripheral.gender);
        DiaperApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * Synchronous local query. A null MAC returns all records, oldest added_at first. Returns an
     * empty list if the query fails.
     */
    static List<ParseObject> getStoredPeripheralDataAsParse(final String theMACAddress) {

        List<ParseObject> storedObjects = null;
        ParseQuery<ParseObject> query = ParseQuery.getQuery(DiaperApplication.getInstance().getAppContext().getPackageName());

        query.fromLocalDatastore();


        query.orderByAscending("added_at");


        if (theMACAddress != null) {
            query.whereEqualTo("mac", theMACAddress.toUpperCase());
        }

        try {
            storedObjects = query.find();
        } catch (ParseException e) {
            Log.e(TAG, "getStoredPeripheralDataAsParse: Error finding stored peripheral data: " + e.getMessage());

            return new ArrayList<>();
        }

        return storedObjects;
    }


    // theMACAddress string for UUID, specific MAC address, or null for all MAC addresses
    public static ArrayList<PeripheralManager> getStoredPeripheralData(final String theMACAddress) {
        ArrayList<PeripheralManager> result = new ArrayList<PeripheralManager>();

        List<ParseObject> storedObjects = getStoredPeripheralDataAsParse(theMACAddress);

        for (ParseObject po : storedObjects) {

            // The manager is constructed with the upper-cased "uuid" value, while macAddress below
            // keeps it as stored.
            PeripheralManager peripheralManager = new PeripheralManager(po.getString("uuid").toUpperCase());

            peripheralManager.bluetoothName = po.getString("btname");
            peripheralManager.storedName = po.getString("name");
            peripheralManager.macAddress = po.getString("uuid");
            peripheralManager.gender = po.getString("sex");
            peripheralManager.ageInMonths = po.getInt("age_in_months");
            peripheralManager.addedAt = po.getDate("added_at");

            // A missing age_set falls back to now, so no months are added below.
            if (po.getDate("age_set") == null) {
                peripheralManager.ageSetTimeStamp = new Date();
            } else {
                peripheralManager.ageSetTimeStamp = po.getDate("age_set");
            }

            // The stored age is kept separately before the elapsed months are added.
            peripheralManager.originalAgeInMonths = peripheralManager.ageInMonths;

            Calendar cal = new GregorianCalendar();
            cal.setTime(peripheralManager.ageSetTimeStamp);

            Calendar cal2 = new GregorianCalendar();
            cal2.setTime(new Date());
            // Counts calendar-month boundaries and ignores days: an age set in month 11 of one
            // year and read in month 2 of the next gives 12 + (2 - 11) = 3.
            int monthsApart = (cal2.get(Calendar.YEAR) - cal.get(Calendar.YEAR)) * 12 + (cal2.get(Calendar.MONTH) - cal.get(Calendar.MONTH));

            // A negative gap, from an age_set in the future, leaves the age unchanged.
            if (monthsApart > 0) {
                peripheralManager.ageInMonths += monthsApart;
            }
            Log.d(TAG, "getStoredPeripheralData: age for " + peripheralManager.bluetoothName + " set to " + peripheralManager.ageInMonths);

            peripheralManager.lastSoilageTime = po.getDate("last_soilage");

            // Training parameters get the advanced age, not the stored one.
            peripheralManager.diaperComfortLevelManager.setStatTrainingParams(peripheralManager.macAddress, peripheralManager.ageInMonths, peripheralManager.gender);

            result.add(peripheralManager);

            Log.d(TAG, "getStoredPeripheralData: !!! Retrieved peripheral " + peripheralManager.macAddress);
        }

        return result;
    }

    /**
     * Returns at once; the deletion and the TinyDB update happen later in the query callbacks. The
     * first query only logs every stored MAC.
     */
    public static void removePeripheral(final String uuid) {

        // delete it in the local datastore

        {
            ParseQuery<ParseObject> query = new ParseQuery<>(DiaperApplication.getInstance().getAppContext().getPackageName());
            query.fromLocalDatastore();
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> parseObjects, ParseException e) {
                    if (e != null) return;
                    for (ParseObject po : parseObjects) {
                        Log.d(TAG, "list: Found -" + po.getString("mac" ) +"- in datastore");
                    }
                }
            });
        }

        ParseQuery<ParseObject> query = new ParseQuery<>(DiaperApplication.getInstance().getAppContext().getPackageName());

        Log.d(TAG, "removePeripheral: checking for " + uuid.toUpperCase() + " in datastore");
        query.fromLocalDatastore();
        query.whereEqualTo("mac", uuid.toUpperCase());

        // A query error ends the callback quietly, and nothing is removed.
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> parseObjects, ParseException e) {
                if (e != null) return;
                for (ParseObject po : parseObjects) {
                    Log.d(TAG, "removePeripheral: Found " + uuid + " in datastore");
                    removePinnedParseObject(po);

                    TinyDB tinyDB = new TinyDB(DiaperApplication.getInstance().getAppContext());

                    ArrayList<String> previouslyConnectedDevicesList = tinyDB.getListString("tinydb_ble_connected_device_address");

                    // The list entry is matched using the lower-cased address.
                    previouslyConnectedDevicesList.remove(uuid.toLowerCase());

                    tinyDB.putListString("tinydb_ble_connected_device_address", previouslyConnectedDevicesList);
                }
            }
        });
    }

    /**
     * Unpins by the upper-cased MAC label and deletes the object synchronously, then issues a
     * second background unpin for the same label; a failure in either is only logged.
     */
    static void  removePinnedParseObject(Object obj) {
        final ParseObject po = (ParseObject) obj;


        try {
            po.unpin(po.getString("mac").toUpperCase());
            po.delete();
        } catch (ParseException e) {
            Log.d(TAG, "removePinnedParseObject: error removing " + po.getString("mac") + " in datastore");
            e.printStackTrace();
        }

        po.unpinInBackground(po.getString("mac").toUpperCase(), new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Log.d(TAG, "removePinnedParseObject: error removing " + po.getString("mac") + " in datastore");
                    e.printStackTrace();
                }
            }
        });
    }


}
