/*
 * Puts the log table's search text back into its data by delegating to CkEmberUtil.setSearchValue,
 * which returns without change when the map is null.
 */
package com.me.dsp.casb.op.component.embertable.listserver;

import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.me.dsp.casb.op.component.embertable.ck.CkEmberUtil;

import java.util.HashMap;

/**
 * Additions to the web gateway servers' log table.
 */
public class WgServerLogsET {

    public static void setSearchValue(EmberTable emberTable, HashMap<Object, Object> tableData) {
        CkEmberUtil.setSearchValue(emberTable, tableData);
    }
}
