// Stand-in for the native library "sd" behind productinfohelp: under Robolectric System.loadLibrary
// does nothing, so this shadow supplies the native methods, each value read from the stand-ins'
// settings (stubs/standins.properties), which point at this machine.
package com.lorravan.smartdiaper.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(productinfohelp.class)
public class ShadowProductinfohelp {

  private static Properties settings;

  static synchronized String setting(String key) {
    if (settings == null) {
      settings = new Properties();
      try (InputStream in = new FileInputStream(System.getProperty("standins", "stubs/standins.properties"))) {
        settings.load(in);
      } catch (IOException e) {
        throw new IllegalStateException("stand-in settings not readable", e);
      }
    }
    return settings.getProperty(key);
  }

  @Implementation
  protected String nameDebug() {
    return setting("PARSE_APP_ID_DEBUG");
  }

  @Implementation
  protected String nameProd() {
    return setting("PARSE_APP_ID");
  }

  @Implementation
  protected String domain() {
    return setting("PARSE_SERVER_URL");
  }

  @Implementation
  protected String passwordDebug() {
    return setting("PARSE_PASSWORD_DEBUG");
  }

  @Implementation
  protected String passwordProd() {
    return setting("PARSE_PASSWORD_PROD");
  }

  @Implementation
  protected String fw1() {
    return setting("FIRMWARE_KEY_HEX");
  }
}
