/*
 * Checks that field extraction walks into nested criteria groups, marked by isArr with a crit
 * array. Each key is collected once, so SEVERITY, used twice, appears a single time.
 */
package com.calvodex.ads.fw.common.criteria;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

public class CriteriaUtilTest {

    @Test
    public void collectsTheFieldsOfNestedGroups() {
        JSONObject criteria = new JSONObject("{\"isArr\":true,\"crit\":[{\"key\":\"SEVERITY\",\"value\":\"3\"},"
                + "{\"isArr\":true,\"crit\":[{\"key\":\"HOST\",\"value\":\"a\"},{\"key\":\"SEVERITY\",\"value\":\"4\"}]}]}");
        Set<String> fields = new HashSet<String>();
        // The fields are added to the set the caller passes in.
        CriteriaUtil.extractFieldsFromCriteria(fields, criteria);
        assertEquals(new HashSet<String>(Arrays.asList("SEVERITY", "HOST")), fields);
    }
}
