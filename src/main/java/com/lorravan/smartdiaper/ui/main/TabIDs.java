/*
 * Lists the main screen's four tabs with fixed numbers 0 to 3, a lookup from number back to tab,
 * and a localised title for each. The static block fills the lookup after all constants exist, and
 * fromInt reads it with Status as the fallback. getTitle fetches a string resource through the
 * DiaperApplication singleton on every call, so it works only once that instance exists.
 */
package com.lorravan.smartdiaper.ui.main;

import android.util.Log;

import com.lorravan.smartdiaper.R;

import java.util.HashMap;
import java.util.Map;

import com.lorravan.smartdiaper.DiaperApplication;

public enum TabIDs {
    Status(0),
    Chart(1),
    EditSensor(2),
    Settings(3);

    int value;
    TabIDs(int v) {
        value = v;
    }
    /**
     * Maps each tab's value to the tab. It is filled once during class initialisation and only
     * read afterwards.
     */
    private static final Map<Integer, TabIDs> tabsById =
            new HashMap<Integer, TabIDs>();
    /**
     * The map is declared above this block, so it already exists when the loop fills it, and all
     * constants exist too.
     */
    static
    {
        for(TabIDs tab: TabIDs.values()) {
            // Logs each mapping at info level, once per process, while the class initialises.
            Log.i("TabIDs ", "static initializer: " + tab.value + " = " + tab);
            // The numbers are unique, so no entry overwrites another; if two constants shared a
            // number, fromInt could reach only the later one.
            tabsById.put(tab.value, tab);
        }
    }

    /**
     * An unknown value such as 7 or -1 logs an error and returns Status, never null.
     */
    public static TabIDs fromInt(int i) {
        TabIDs tab = tabsById.get(i);

        if (tab == null) {
            Log.e("TabIDs", "fromInt: Unknown tab value : " + i);
            tab = Status;
        }
        return tab;
    }

    public int getValue() {
        return value;
    }

    /**
     * Each call reads a localised string from the application. "???" is returned only for a
     * constant without a case.
     */
    public String getTitle() {
        String title = "???";
        switch(this) {
            case Status:
                title = DiaperApplication.getInstance().getString(R.string.ZpZ_8l_L4j_title);
                break;
            case Chart:
                title = DiaperApplication.getInstance().getString(R.string._3pc_Ut_c0v_title);
                break;
            case EditSensor:
                title = DiaperApplication.getInstance().getString(R.string.qW0_yr_BMm_title);
                break;
            case Settings:
                title = DiaperApplication.getInstance().getString(R.string.JtH_pu_cTl_title);
                break;
            default:
                break;
        }
        return title;
    }

}
