package com.lorravan.smartdiaper;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;

/** Rows of the Parse stand-in's Events class, written and removed over REST with the master key. */
final class EventRows {

  private static final Properties settings = new Properties();

  static {
    try (InputStream in = new FileInputStream("stubs/standins.properties")) {
      settings.load(in);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** A sensor address no other run uses, e.g. "C0:FF:EE:4F:09:A2". */
  static String newMac() {
    Random r = new Random();
    return String.format("C0:FF:EE:%02X:%02X:%02X", r.nextInt(256), r.nextInt(256), r.nextInt(256));
  }

  /** Idles the main looper until done holds, for at most 20 s. */
  static void await(BooleanSupplier done) throws Exception {
    for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** An event as EventsManager saves it: sensor_uuid "AA-BB-...", event_type, madeAt. */
  static void add(String sensorUuid, int type, Date madeAt) throws Exception {
    SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    iso.setTimeZone(TimeZone.getTimeZone("UTC"));
    call("POST", "", new JSONObject().put("sensor_uuid", sensorUuid).put("event_type", type)
        .put("madeAt", new JSONObject().put("__type", "Date").put("iso", iso.format(madeAt))));
  }

  /** Removes every event of this sensor. */
  static void remove(String sensorUuid) throws Exception {
    String where = URLEncoder.encode(new JSONObject().put("sensor_uuid", sensorUuid).toString(), "UTF-8");
    JSONArray rows = new JSONObject(call("GET", "?limit=1000&where=" + where, null)).getJSONArray("results");
    for (int i = 0; i < rows.length(); i++) {
      call("DELETE", "/" + rows.getJSONObject(i).getString("objectId"), null);
    }
  }

  private static String call(String method, String path, JSONObject body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(settings.getProperty("PARSE_SERVER_URL") + "/classes/Events" + path).openConnection();
    c.setRequestMethod(method);
    c.setRequestProperty("X-Parse-Application-Id", settings.getProperty("PARSE_APP_ID"));
    c.setRequestProperty("X-Parse-Master-Key", settings.getProperty("PARSE_MASTER_KEY"));
    if (body != null) {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = c.getOutputStream()) {
        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
    }
    try (InputStream in = c.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
