package com.me.dsp.casb.op.component.embertable.ck;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Additions to the web gateway's certificate tables: the search the table was filtered by, and
 * the certificate authorities of the client keystore certificates to filter by.
 */
public class CkEmberUtil {

    private static volatile CkEmberUtil instance;

    public static CkEmberUtil getInstance() {
        if (instance == null) {
            synchronized (CkEmberUtil.class) {
                if (instance == null) {
                    instance = new CkEmberUtil();
                }
            }
        }
        return instance;
    }

    /** Puts the table's search (SEARCH_DATA of the request) back as searchValue, when there is one. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void setSearchValue(EmberTable emberTable, HashMap tableData) {
        if (tableData == null) {
            return;
        }
        JSONObject search = emberTable.getSearchText();
        if (search != null) {
            tableData.put("searchValue", search.toMap());
        }
    }

    /** certTypes: the certificate authorities (CA_NAME) of the client keystore certificates. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void getCertTypesForUI(HashMap tableData, EmberTable emberTable) throws Exception {
        if (tableData == null) {
            return;
        }
        TreeSet<String> names = new TreeSet<String>();
        Iterator<?> rows = DBUtils.getPersistence().get("DspWgCKCertList", (Criteria) null).getRows("DspWgCKCertList");
        while (rows.hasNext()) {
            Object name = ((Row) rows.next()).get("CA_NAME");
            if (name != null) {
                names.add(name.toString());
            }
        }
        JSONArray types = new JSONArray();
        for (String name : names) {
            types.put(new JSONObject().put("value", name).put("label", name));
        }
        tableData.put("certTypes", types.toList());
    }
}
