package com.calvodex.dsp.casb.framework.objects.datatable.querybuilder.sql;

import com.calvodex.dsp.framework.objects.datatable.querybuilder.sql.CriteriaUtil;

import java.util.ArrayList;
import java.util.Map;

/**
 * Fills the criteria placeholders of the gateway reports' SQL templates, as the framework's
 * {@link CriteriaUtil} does for its own reports.
 */
public final class CasbCriteriaUtil {

    private CasbCriteriaUtil() {
    }

    public static String setCriteria(String queryString, ArrayList<String> criteriaList, Map<String, Object> reportConfigMap) throws Exception {
        return CriteriaUtil.setCriteria(queryString, criteriaList, reportConfigMap);
    }
}
