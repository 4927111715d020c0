/*
 * Wraps one debug mode name, parses comma-separated mode lists into upper-case modes, and finds a
 * mode in such a list by name.
 */
package com.pelnelio.ss.support.hwtools.internal.api.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DebugModeType {
    private String type = null;

    public DebugModeType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }

    /**
     * Return the supported debug mode matching a string value, or null
     * when none matches.
     */
    public static DebugModeType fromString(List<DebugModeType> supportedModes, String debugMode) {
        if (supportedModes != null) {
            for (DebugModeType type : supportedModes) {
                // debugMode is used as a regular expression after lower-casing both sides, so
                // "mcu" matches "MCU"; the first match in list order wins.
                if (type.toString().toLowerCase(Locale.ROOT).matches(debugMode.toLowerCase(Locale.ROOT))) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * Return the debug mode types parsed from a comma-separated string
     * like 'BAT,IN,MCU,OFF,OUT'
     */
    public static List<DebugModeType> fromCsvString(String commaSeparatedList) {
        if (commaSeparatedList == null) {
            return null;
        }
        // split drops trailing empty parts: ",".split gives no parts and returns null, while "bat,
        // in" gives BAT and IN.
        String[] modeStrs = commaSeparatedList.split(",");
        if (modeStrs == null || modeStrs.length == 0) {
            return null;
        } else {
            List<DebugModeType> list = new ArrayList<DebugModeType>();
            for (String modeStr : modeStrs) {
                list.add(new DebugModeType(modeStr.trim().toUpperCase(Locale.ROOT)));
            }
            return list;
        }
    }

}
