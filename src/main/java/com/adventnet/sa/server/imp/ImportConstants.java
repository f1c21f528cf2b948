/*
 * Holds constant codes and names for log import and also exposes them as a map from field name to
 * value, built by reflection. The constructor copies each public static final field of the runtime
 * class into the map and then sets init. From then on, put, putAll, remove and clear throw
 * UnsupportedOperationException.
 */
package com.adventnet.sa.server.imp;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportConstants extends HashMap{
    /**
     * Import status codes, consecutive from 1000; the task-state codes below start at 1010.
     */
    public static final int IMPORT_STARTED  = 1000;
    public static final int LOCALLY_AVAILABLE  = 1001;
    public static final int MARKER_FOUND  = 1002;
    public static final int PARSING_WHOLE_FILE  = 1003;
    public static final int IMPORT_COMPLETE  = 1004;
    public static final int IMPORT_FAILED  = 1005;
    public static final int NOT_MODIFIED  = 1006;
    
    public static final int ENABLED  = 1010;
    public static final int DISABLED  = 1011;
    public static final int ALREADY_STOPPED  = 1012;
    public static final int ALREADY_RUNNING  = 1013;   
    public static final int NO_SUCH_TASK  = 1014;
    public static final int BATCH_PROCESS  = 1015;
    
    public static final String FMT_DETAILS = "FormatDetails";
    public static final String FMT_FIELDS = "FormatFields";
    public static final String RPT_MAPPING = "FormatToReportMapping";
    public static final String APP_RESOURCES = "AppResources";
    public static final String IMP_LOGS = "ImportedAppLogs";

    public static final int SHORT_TABLE_FIELDS = 6; // No I18N
    public static final int LONG_TABLE_FIELDS = 10; // No I18N

    /**
     * Built once when the class loads; if server.home is unset, string concatenation makes the
     * path begin with the text "null".
     */
    public static final String IDENTITYRULES_DIR = System.getProperty("server.home")+File.separator+"server"+File.separator+"conf"+File.separator+"IdentityRules"; // No I18N
    /**
     * Arrays.asList gives a fixed-size list: set works, but add and remove throw.
     */
    public static final List<String> EXTENSTION_SKIP_LIST_OF_ARCHIVES = Arrays.asList(new String[]{".properties", ".sgn"}); // No I18N

    /**
     * Stays false during construction, so the constructor's own put calls reach HashMap.
     */
    private boolean init = false;
    
    public ImportConstants() {
        //fill the map with the public static final fields; afterwards the map is read-only
        Field[] fields = this.getClass().getDeclaredFields();
        for(int i=0; i<fields.length; i++) {
            Field field = fields[i];
            int mod = field.getModifiers();
            // The private init field fails this test and is left out.
            if (Modifier.isFinal(mod) && Modifier.isStatic(mod) && Modifier.isPublic(mod)) {
                try {
                    // For a static field, the object passed to get is ignored.
                    put(field.getName(), field.get(this));
                } catch (IllegalArgumentException | IllegalAccessException e) {}
            }            
        }
        // From here on the map rejects changes through its own mutators.
        init = true;
    }
    @Override
    public void clear() {
        // Permitted only during construction; afterwards it throws.
        if(!init) {
            super.clear();
        } else {
            throw new UnsupportedOperationException("Cannot perform this operation");
        }
    }

    @Override
    public Object put(Object key, Object value) {
        if(!init) {
            return super.put(key, value);
        } else {
            throw new UnsupportedOperationException("Cannot perform this operation");
        }
    }

    @Override
    public void putAll(Map m) {
        if(!init) {
            super.putAll(m);
        } else {
            throw new UnsupportedOperationException("Cannot perform this operation");
        }
    }

    @Override
    public Object remove(Object key) {
        if(!init) {
            return super.remove(key);
        } else {
            throw new UnsupportedOperationException("Cannot perform this operation");
        }
    }
}
