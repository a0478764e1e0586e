/*
 * Looks up the device's approximate country, region and city from its public IP address, using a
 * Volley JSON request to a public geolocation endpoint. A lazily created singleton starts a lookup
 * as soon as it is constructed. The response callback fills the location fields, stamps the fetch
 * time and broadcasts LocationUpdatedNotification so listeners can read the getters.
 * hasValidLocation treats a result as usable for 14 days.
 */
package com.lorravan.smartdiaper.data.local.model;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.lorravan.smartdiaper.DiaperApplication;
import com.lorravan.smartdiaper.event.InAppMessageID;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationManager {


    private String currentLocation_Country = null;
    private String currentLocation_Region = null;
    private String currentLocation_City = null;
    /**
     * Epoch zero means no lookup has succeeded yet.
     */
    Date currentLocationTimestamp = new Date(0);
    String TAG = "LocationManager";
    RequestQueue mRequestQueue = null;

    /**
     * Holder idiom: INSTANCE is built on the first sharedInstance() call, and JVM class
     * initialization makes that creation happen once.
     */
    private static class SingletonHelper{
        // nested class does not get loaded
        // unless instance called
        private static final LocationManager INSTANCE = new LocationManager();
    }

    public static LocationManager sharedInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * The constructor is public, so callers can also create separate instances, and each one fires
     * its own request.
     */
    public LocationManager() {
        requestCurrentLocation();
    }

    public String getCurrentLocation_Country() {
        return currentLocation_Country;
    }

    public String getCurrentLocation_Region() {
        return currentLocation_Region;
    }

    public String getCurrentLocation_City() {
        return currentLocation_City;
    }

    /**
     * True only if a country was received and the fetch happened less than 14 days ago; for
     * example, a fetch 13 days ago passes and one 15 days ago fails.
     */
    boolean hasValidLocation()
    {
        boolean result = false;

        if (currentLocation_Country != null && currentLocationTimestamp.compareTo(new Date(0)) != 0) {

            Calendar gc = Calendar.getInstance();
            gc.setTime(new Date());
            gc.add(Calendar.DATE, -14);

            if (gc.getTime().compareTo(currentLocationTimestamp) < 0) {
                result = true;
            }
        }

        return result;
    }


    /**
     * Asynchronous: the returned string is null, and results show up in the getters after the
     * broadcast.
     */
    public String requestCurrentLocation() {

        return requestCurrentLocationByIP();
    }


    private String requestCurrentLocationByIP() {
        String result = null;

        String url = "http://ip-api.com/json";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (com.android.volley.Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "get ip geo data " + response.toString());

                        try {
                            // If a key is missing, fields set before it keep their new values, but
                            // the timestamp and broadcast are skipped.
                            currentLocation_Country = response.getString("country");
                            currentLocation_Region = response.getString("region");
                            currentLocation_City = response.getString("city");

                            currentLocationTimestamp = new Date();

                            Intent intent = new Intent(String.valueOf(InAppMessageID.LocationUpdatedNotification));
                            DiaperApplication.getInstance().sendBroadcast(intent);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(DiaperApplication.getInstance(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network failure the previous location and timestamp stay as they
                        // were.
                        Log.d(TAG, "onErrorResponse: " + error.getMessage());
                    }
                });

        // One request queue serves every lookup.
        if (mRequestQueue == null) mRequestQueue = Volley.newRequestQueue(DiaperApplication.getInstance(), new HurlStack());
        mRequestQueue.add(jsonObjectRequest);

        return result;
    }


}
