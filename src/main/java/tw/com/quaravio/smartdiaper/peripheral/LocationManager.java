/*
 * Fetches an approximate location from a public IP geolocation service and caches country, region
 * and city in one shared instance. Constructing the instance fires the first request, and refresh
 * fires more; neither waits for the answer. On a successful JSON response, the listener fills the
 * fields, stamps lastUpdated and broadcasts a LocationUpdatedNotification intent, so the getters
 * are meaningful after that broadcast. isUpToDate judges freshness from the stored timestamp.
 */
package tw.com.quaravio.smartdiaper.peripheral;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.quaravio.smartdiaper.DiaperApplication;
import tw.com.quaravio.smartdiaper.broadcast.NotificationType;

/**
 * Looks up the device's IP location (country, region and city).
 */
public class LocationManager {

    private String country = null;
    private String region = null;
    private String city = null;
    /**
     * The epoch date marks that no update has happened yet, and isUpToDate treats it as stale.
     */
    Date lastUpdated = new Date(0);

    String logTag = "LocationManager";

    public static LocationManager getInstance() {
        // The holder class delays creation, and so the first network request, until getInstance is
        // first called.
        return InstanceHolder.INSTANCE;
    }


    private static class InstanceHolder {
        private static final LocationManager INSTANCE = new LocationManager();
    }

    public LocationManager() {
        // Only starts the request, so the fields are still null when construction returns.
        refresh();
    }

    private String requestIpGeo() {
        com.android.volley.toolbox.JsonObjectRequest httpVolleyJsonObjReq =
                new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.GET, "http://ip-api.com/json", null,
                        new com.android.volley.Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonObject) {
                                Log.d(logTag, "get ip geo data " + jsonObject.toString());
                                try {
                                    // A missing key throws after earlier fields were already
                                    // assigned, so a partial update can remain while lastUpdated
                                    // keeps its old value.
                                    country = jsonObject.getString("country");
                                    region = jsonObject.getString("region");
                                    city = jsonObject.getString("city");
                                    lastUpdated = new Date();
                                    Intent intent = new Intent(String.valueOf(NotificationType.LocationUpdatedNotification));
                                    DiaperApplication.getInstance().sendBroadcast(intent);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(DiaperApplication.getInstance(),
                                            "Error: " + e.getMessage(),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError volleyError) {
                        // Failures are only logged; fields and timestamp keep their previous
                        // values.
                        Log.d(logTag, "onErrorResponse: " + volleyError.getMessage());
                    }
                }
                );

        // A new request queue is created for every call rather than reused.
        com.android.volley.toolbox.Volley.newRequestQueue(DiaperApplication.getInstance(), new com.android.volley.toolbox.HurlStack()).add(httpVolleyJsonObjReq);

        return null;
    }

    public String getCountry() {
        return country;
    }

    public String getRegion() {
        return region;
    }

    public String getCity() {
        return city;
    }

    /**
     * @return true if a location was received within the last 14 days
     */
    boolean isUpToDate() {
        if (country == null)
            return false;
        if (lastUpdated.compareTo(new Date(0)) == 0)
            return false;  // never updated
        else {

            // The cutoff is now minus 14 days, and lastUpdated must be strictly after it. Example:
            // an update 13 days ago counts as current, and one 15 days ago does not.
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            c.add(Calendar.DATE, -14);

            return c.getTime().compareTo(lastUpdated) < 0;
        }
    }

    /**
     * Requests the IP location; the result arrives asynchronously.
     *
     * @return always null
     */
    public String refresh() {
        return requestIpGeo();
    }
}
