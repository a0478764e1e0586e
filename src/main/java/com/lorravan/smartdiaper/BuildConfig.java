package com.lorravan.smartdiaper;

import java.util.Date;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorravan.smartdiaper";
  public static final String BUILD_TYPE = "release";
  public static final String D = "Example Company, Inc.";
  public static final String DN1 = "https://api.example:1337/parse";
  public static final String FW1 = "http://store.example/SalePage/Index/2721459";
  public static final String N1D = "service@vendor.example";
  public static final String N1P = "https://soundcloud.com/example-artist/tracks";
  public static final String P = "https://soundcloud.com/example-artist-two/milk";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.2.3";
  public static final Date buildTime = new Date(1697440232627L);
}
