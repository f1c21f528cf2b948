/* Stand-in for a usage-telemetry upload: the records to send, by form name. */
package com.me.tools.zcutil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class ApplicationData {

    private final Map<String, Vector<Properties>> records = new LinkedHashMap<String, Vector<Properties>>();

    public void addRecord(String formName, Properties record) {
        Vector<Properties> form = records.get(formName);
        if (form == null) {
            form = new Vector<Properties>();
            records.put(formName, form);
        }
        form.add(record);
    }

    public void addRecords(String formName, List<Properties> formRecords) {
        if (formRecords != null) {
            for (Properties record : formRecords) {
                addRecord(formName, record);
            }
        }
    }
}
