/*
 * Checks ServerUtil's conversions between org.json values and Java collections:
 * JsonObjectArrayToList turns nested arrays into lists and objects into maps, and mapToJSONObject
 * and mapToJSONString turn such maps back into JSON with identical text. The second test covers id
 * lists read from strings or numbers, value extraction that skips objects without the key, and
 * merging in which the first object's value wins.
 */
package com.calvodex.fap.common.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The conversions between the client's JSON and the server's maps and lists. */
public class ServerUtilTest {

    @Test
    public void nestedJsonBecomesMapsAndListsAndBack() {
        JSONArray reportList = new JSONArray("[{\"NAME\":\"a.txt\",\"OWNERS\":[\"x\",\"y\"],\"META\":{\"SIZE\":10}}]");
        List<Object> list = ServerUtil.JsonObjectArrayToList(reportList);
        // Each array element comes back as a HashMap, with nested objects as maps and arrays as
        // lists.
        HashMap<String, Object> report = (HashMap<String, Object>) list.get(0);
        assertEquals(Arrays.asList("x", "y"), report.get("OWNERS"));
        assertEquals(10, ((Map) report.get("META")).get("SIZE"));

        HashMap<Object, Object> answer = new HashMap<Object, Object>();
        answer.put("reportList", list);
        answer.put("COUNT", 1);
        JSONObject json = ServerUtil.getInstance().mapToJSONObject(answer);
        assertTrue(json.getJSONArray("reportList").getJSONObject(0).getJSONObject("META").similar(new JSONObject("{\"SIZE\":10}")));
        assertEquals(json.toString(), ServerUtil.getInstance().mapToJSONString(answer));
    }

    @Test
    public void arraysOfIdsAndMergedObjects() {
        // The string "3" and the number 4 both come back as Long values.
        ArrayList<Long> ids = ServerUtil.getInstance().jsonArrayToLongArrayList(new JSONArray("[\"3\", 4]"));
        assertEquals(Arrays.asList(3L, 4L), ids);
        // The middle object has no ID key and adds nothing, giving [1, 2].
        assertEquals(Arrays.asList(1, 2), ServerUtil.getSingleValFromJsonArrayObject(new JSONArray("[{\"ID\":1},{\"X\":0},{\"ID\":2}]"), "ID"));

        // PORT is present in both objects and keeps the first object's 9000; NAME appears only in
        // the second object and is added.
        JSONObject merged = ServerUtil.mergeJsonObject(new JSONObject("{\"PORT\":9000}"), new JSONObject("{\"PORT\":8400,\"NAME\":\"fs1\"}"));
        assertEquals(9000, merged.getInt("PORT"));
        assertEquals("fs1", merged.getString("NAME"));
    }
}
