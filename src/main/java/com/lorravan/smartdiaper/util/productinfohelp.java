/*
 * Exposes a set of string values, most of them fetched from native methods in the "sd" library
 * that the static initializer loads when the class is initialized. Each getter checks a local
 * build type against "release" and returns the native result on a match, otherwise a fixed
 * literal; getParseUrl returns a constant.
 */
package com.lorravan.smartdiaper.util;

public class productinfohelp
{
    public native String fw1();
    public native String d();
    public native String n1d();
    public native String p();
    public native String n1p();
    public native String nameDebug();
    public native String nameProd();
    public native String domain();
    public native String passwordDebug();
    public native String passwordProd();

    /**
     * buildType is a local fixed to "release", so the equals check selects fw1(); the next four
     * getters follow the same pattern with their own native method.
     */
    public String getKeyHex() {
        String buildType = "release";

        return (("release").equals(buildType )) ? fw1() : "http://shop.vendor.example/SalePage/Index/2721459";
    }

    public String getCompanyName() {
        String buildType = "release";

        return (("release").equals(buildType )) ? d() : "Vendor, Inc.";
    }

    public String getSupportEmail() {
        String buildType = "release";
        return (("release").equals(buildType )) ? n1d() : "service@vendor.example";
    }

    public String getTermsUrl() {
        String buildType = "release";
        return (("release").equals(buildType )) ? p() : "https://soundcloud.com/example-user-two/milk";
    }

    public String getWebsiteUrl() {
        String buildType = "release";
        return (("release").equals(buildType )) ? n1p() : "https://soundcloud.com/example-user-one/tracks";
    }

    public String getParseUrl() {
        return "https://old.vendor.example:1337/parse";
    }

    static {
      // Runs once at class initialization, before any instance exists, so the natives are bound
      // before a getter can call them; if the library cannot be found, loading throws
      // UnsatisfiedLinkError.
      System.loadLibrary("sd");
    }
}
