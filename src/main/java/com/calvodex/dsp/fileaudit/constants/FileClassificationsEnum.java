/*
 * Four classification levels numbered 1 to 4, with a number-to-level map built once when the enum
 * loads.
 */
package com.calvodex.dsp.fileaudit.constants;

import java.util.HashMap;

public enum FileClassificationsEnum 
{
    PUBLIC(1),
	INTERNAL(2),
	SENSITIVE(3),
	RESTRICTED(4);

    private int value;
    private static HashMap<Integer, FileClassificationsEnum> map = new HashMap<Integer, FileClassificationsEnum>();
    
    static {
        for (FileClassificationsEnum pageType : FileClassificationsEnum.values()) {
            map.put(pageType.value, pageType);
        }
    }

    private FileClassificationsEnum(int value) {
        this.value = value;
    }

    /**
     * Looks the int up in the map: valueOf(3) gives SENSITIVE, while 0 or 5 give null.
     */
    public static FileClassificationsEnum valueOf(int pageType) {
        return (FileClassificationsEnum) map.get(pageType);
    }

    public int getValue() {
        return value;
    }
}
