/*
 * Comfort levels as an enum carrying integer codes 0 to 4, plus 255 for UNKNOWN, with a static map
 * that turns a code back into a level.
 */
package com.lorravan.smartdiaper.data.local.model;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/********************************************
 * Description: Expresses possible user-facing comfort levels of diaper at any point in time
 *
 **********************************************/


public enum DiaperComfortLevel {

    LevelOne(0),
    LevelTwo(1),
    LevelThree(2),
    LevelFour(3),
    LevelMAX(4),
    UNKNOWN(255);

    int value;

     DiaperComfortLevel(int value) {
        this.value = value;
    }

    public int getValue(){
         return  value;
    }

    /**
     * Filled once by the static block, which runs after all constants exist, logging each code and
     * level as it goes.
     */
    private static final Map<Integer, DiaperComfortLevel> intToTypeMap = new HashMap<Integer, DiaperComfortLevel>();
    static {
        DiaperComfortLevel[] levels = DiaperComfortLevel.values();
        for (DiaperComfortLevel level : levels) {
            int intValue = level.getValue();
            Log.i("UARTMessageID ", "static initializer: " + intValue + " = " +level );
            intToTypeMap.put(intValue, level);
        }
    }

    /**
     * Unmapped codes fall back to UNKNOWN: fromInt(3) gives LevelFour, fromInt(7) gives UNKNOWN.
     */
    public static DiaperComfortLevel fromInt(int intValue) {
        DiaperComfortLevel level = intToTypeMap.get(intValue);
        return (level != null) ? level : UNKNOWN;
    }
}
