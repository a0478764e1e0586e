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
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test-side look at the Parse stand-in over REST with the master key (stubs/standins.properties),
 * and a bounded wait for the app's asynchronous work.
 */
final class ParseRest {

  private static final Properties settings = new Properties();

  static {
    try (InputStream in = new FileInputStream(System.getProperty("standins", "stubs/standins.properties"))) {
      settings.load(in);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  static JSONArray find(String className, JSONObject where) throws Exception {
    String q = "?where=" + URLEncoder.encode(where.toString(), "UTF-8");
    return new JSONObject(call("GET", "classes/" + className + q, null)).getJSONArray("results");
  }

  /** A where clause for a date on or after since, e.g. {"createdAt": after(start)}. */
  static JSONObject after(Date since) throws Exception {
    SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    iso.setTimeZone(TimeZone.getTimeZone("UTC"));
    return new JSONObject().put("$gte", new JSONObject().put("__type", "Date").put("iso", iso.format(since)));
  }

  static String setting(String key) {
    return settings.getProperty(key);
  }

  static String create(String className, JSONObject row) throws Exception {
    return new JSONObject(call("POST", "classes/" + className, row)).getString("objectId");
  }

  /** Deletes every row of className that matches where. */
  static void delete(String className, JSONObject where) throws Exception {
    JSONArray rows = find(className, where);
    for (int i = 0; i < rows.length(); i++) {
      call("DELETE", "classes/" + className + "/" + rows.getJSONObject(i).getString("objectId"), null);
    }
  }

  static String call(String method, String path, JSONObject body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(setting("PARSE_SERVER_URL") + "/" + path).openConnection();
    c.setRequestMethod(method);
    c.setRequestProperty("X-Parse-Application-Id", setting("PARSE_APP_ID"));
    c.setRequestProperty("X-Parse-Master-Key", setting("PARSE_MASTER_KEY"));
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

  /** Idles the main looper until done holds, for at most 30 s. */
  static boolean await(Check done) throws Exception {
    for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.holds()) {
        return true;
      }
    }
    return false;
  }

  interface Check {
    boolean holds() throws Exception;
  }
}
