/*
 * Gives the tests direct access to the backend's REST interface, sending the app id and master key
 * read from a properties file, plus a bounded wait on the main looper. call is the only HTTP path:
 * find, create and delete build on it, and addEvent builds on create and after. The settings load
 * once in the static initializer, so a missing or unreadable file fails class initialization for
 * every test that touches this class. await idles the Robolectric main looper between checks, so
 * queued UI and callback work keeps running while a test waits.
 */
package com.lorravan.smartdiaper;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test-side look at the Parse stand-in over REST with the master key (stubs/standins.properties),
 * and a bounded wait for the app's asynchronous work.
 */
final class ParseRest {

  /**
   * Shared by every call and filled exactly once by the static block below; never written
   * afterwards.
   */
  private static final Properties settings = new Properties();

  static {
    // The system property "standins" can point at another file; the default path is relative to
    // the working directory the tests run in.
    try (InputStream in = new FileInputStream(System.getProperty("standins", "stubs/standins.properties"))) {
      settings.load(in);
    } catch (Exception e) {
      // Wrapping the failure makes it an ExceptionInInitializerError, so later uses of the class
      // fail with NoClassDefFoundError.
      throw new IllegalStateException(e);
    }
  }

  /** The rows of className that match where; none while no row has a column that where names. */
  static JSONArray find(String className, JSONObject where) throws Exception {
    // The where object is serialized to JSON and URL-encoded so it travels as a single query
    // value.
    String q = "?where=" + URLEncoder.encode(where.toString(), "UTF-8");
    try {
      return new JSONObject(call("GET", "classes/" + className + q, null)).getJSONArray("results");
    } catch (IOException e) { // parse-server on PostgreSQL: undefined_column
      // call puts the server's error body into the message, so the undefined-column code shows up
      // here; every other failure is rethrown unchanged.
      if (!e.getMessage().contains("\"42703\"")) {
        throw e;
      }
      return new JSONArray();
    }
  }

  /** A where clause for a date on or after since, e.g. {"createdAt": after(start)}. */
  static JSONObject after(Date since) throws Exception {
    // A fresh formatter on each call, because SimpleDateFormat keeps mutable state; UTC plus the
    // literal Z matches the ISO form the server stores.
    SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    iso.setTimeZone(TimeZone.getTimeZone("UTC"));
    // Produces {"$gte": {"__type": "Date", "iso": ...}}, a typed Date rather than a plain string,
    // so range comparisons work on it.
    return new JSONObject().put("$gte", new JSONObject().put("__type", "Date").put("iso", iso.format(since)));
  }

  /** A sensor address no other run uses, e.g. "C0:FF:EE:4F:09:A2". */
  static String newMac() {
    Random r = new Random();
    // Only the last three bytes are random, two uppercase hex digits each; for example nextInt
    // returning 79 gives "4F".
    return String.format("C0:FF:EE:%02X:%02X:%02X", r.nextInt(256), r.nextInt(256), r.nextInt(256));
  }

  /** An event as EventsManager saves it: sensor_uuid "AA-BB-...", event_type, madeAt. */
  static void addEvent(String sensorUuid, int type, Date madeAt) throws Exception {
    // Takes the inner typed Date object from after, so madeAt is stored as a real Date column and
    // not as text.
    create("Events", new JSONObject().put("sensor_uuid", sensorUuid).put("event_type", type)
        .put("madeAt", after(madeAt).get("$gte")));
  }

  /** This many days from today at this time. */
  static Date at(int days, int hour, int minute) {
    Calendar c = Calendar.getInstance();
    // days may be negative (-1 is yesterday); Calendar carries across month and year ends, and
    // uses the default time zone.
    c.add(Calendar.DATE, days);
    c.set(Calendar.HOUR_OF_DAY, hour);
    c.set(Calendar.MINUTE, minute);
    // Seconds and milliseconds are zeroed so two calls with the same arguments give equal Dates.
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTime();
  }

  static String setting(String key) {
    return settings.getProperty(key);
  }

  static String create(String className, JSONObject row) throws Exception {
    // Returns the server-assigned objectId from the POST response.
    return new JSONObject(call("POST", "classes/" + className, row)).getString("objectId");
  }

  /** Deletes every row of className that matches where. */
  static void delete(String className, JSONObject where) throws Exception {
    // Each match is then removed with its own DELETE request; if one fails, the exception stops
    // the loop and later rows stay.
    JSONArray rows = find(className, where);
    for (int i = 0; i < rows.length(); i++) {
      call("DELETE", "classes/" + className + "/" + rows.getJSONObject(i).getString("objectId"), null);
    }
  }

  static String call(String method, String path, JSONObject body) throws Exception {
    // The base URL and path are joined with a single slash, so the setting must not end in one.
    HttpURLConnection c = (HttpURLConnection) new URL(setting("PARSE_SERVER_URL") + "/" + path).openConnection();
    c.setRequestMethod(method);
    c.setRequestProperty("X-Parse-Application-Id", setting("PARSE_APP_ID"));
    c.setRequestProperty("X-Parse-Master-Key", setting("PARSE_MASTER_KEY"));
    if (body != null) {
      // Output is enabled only when there is a body, so GET and DELETE go out without one.
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = c.getOutputStream()) {
        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
    }
    // getResponseCode sends the request; any status of 400 or above is read from the error stream
    // instead.
    boolean ok = c.getResponseCode() < 400;
    try (InputStream in = ok ? c.getInputStream() : c.getErrorStream()) {
      String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      if (!ok) {
        // The response body is kept in the message, which find needs in order to recognise the
        // undefined-column error.
        throw new IOException(method + " " + path + ": HTTP " + c.getResponseCode() + " " + answer);
      }
      return answer;
    }
  }

  /** Idles the main looper until done holds, for at most 30 s. */
  static boolean await(Check done) throws Exception {
    // The deadline is checked before each pass, with 50 ms between passes, so there are at most
    // about 600 checks; on timeout it returns false rather than throwing.
    for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
      // Runs everything currently due on the paused main looper before done is tested.
      shadowOf(Looper.getMainLooper()).idle();
      if (done.holds()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Lets lambdas throw checked exceptions, such as ones that query the backend through find.
   */
  interface Check {
    boolean holds() throws Exception;
  }
}
