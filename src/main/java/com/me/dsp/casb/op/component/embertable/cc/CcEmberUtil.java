package com.me.dsp.casb.op.component.embertable.cc;

import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.me.dsp.casb.op.component.embertable.ck.CkEmberUtil;

import java.util.HashMap;

/**
 * Additions to the web gateway's client certificate table: the search it was filtered by and the
 * number of certificates found.
 */
public class CcEmberUtil {

    public static void setAdditionalValues(EmberTable emberTable, HashMap<Object, Object> tableData) {
        if (tableData == null) {
            return;
        }
        CkEmberUtil.setSearchValue(emberTable, tableData);
        tableData.put("certCount", emberTable.getCountVal());
    }
}
