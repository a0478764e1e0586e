/*
 * Defines the comfort levels, with codes 0 to 4 and 255 for UNKNOWN, and maps each code back to
 * its level through a table filled once when the class loads; StatTrainingAlgorithm turns a
 * threshold index into a level this way.
 */
package tw.com.quaravio.smartdiaper.peripheral;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public enum ComfortLevel {
    LevelOne(0),
    LevelTwo(1),
    LevelThree(2),
    LevelFour(3),
    LevelMAX(4),
    UNKNOWN(255);
    
    int code;
    
    ComfortLevel(int code){
    	this.code = code;
    }
    
    private static final Map<Integer, ComfortLevel> levelsByCode = new HashMap<Integer, ComfortLevel>();
    
    static {
        for (ComfortLevel l: ComfortLevel.values()) {
    		Log.i("UARTMessageID ", "static initializer: " + l.getCode() + " = " + l);
            levelsByCode.put(l.getCode(), l);
        }
    }    
    
    /**
     * Any code without a level, such as 7, gives UNKNOWN.
     */
    public static ComfortLevel fromCode(int code){
    	ComfortLevel l = levelsByCode.get(code);
    	if(null == l){
    		return UNKNOWN;
    	}
    	return l;
    }
    
    public int getCode(){
    	return this.code;
    }
}
