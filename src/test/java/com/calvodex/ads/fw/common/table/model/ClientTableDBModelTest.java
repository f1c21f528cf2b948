/*
 * Sends table requests through ADSUITableModelContainer the way the table servlets do and checks
 * paging, sorting, search and delegation in the JSON answer. The fixture table is created once for
 * the class and dropped after it. Each request names FwTestUITable, and the model the container
 * returns writes into a fresh ResponseBuilder whose JSON the tests read.
 */
package com.calvodex.ads.fw.common.table.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.UITableFixture;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A table request as the table servlets run it: the table's model from its DATA_HANDLER_CLASS. */
public class ClientTableDBModelTest {

    @BeforeClass
    public static void createTable() throws Exception {
        UITableFixture.create();
    }

    @AfterClass
    public static void dropTable() throws Exception {
        UITableFixture.drop();
    }

    private static JSONObject request(JSONObject request, long userId) throws Exception {
        // Adding the table name lets TableUniqueIdentifier resolve the fixture table.
        request.put(TableUniqueIdentifier.TABLE_NAME, UITableFixture.UI_TABLE);
        ADSUITableModel model = ADSUITableModelContainer.getModel(new TableUniqueIdentifier(request, Locale.ENGLISH));
        ResponseBuilder responseBuilder = new ResponseBuilder();
        // The model writes its status, rows and total count into responseBuilder, not into a
        // return value.
        model.execute(UITableFixture.requestHandler(userId), request, responseBuilder);
        return responseBuilder.getResponseJson();
    }

    private static String names(JSONArray rows) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            // Row keys are the data table name plus "_" plus the column name.
            names.append(i > 0 ? "," : "").append(rows.getJSONObject(i).get(UITableFixture.DATA_TABLE + "_NAME"));
        }
        return names.toString();
    }

    @Test
    public void returnsTheRequestedPageOfTheSortedRows() throws Exception {
        // With SORTTYPE "0" the scores run gamma 50, alphabet 40, alpha 30, delta, beta; STARTFROM
        // 2 with LIMIT 2 yields alphabet and alpha, so STARTFROM counts from 1.
        JSONObject response = request(new JSONObject().put("LIMIT", 2).put("STARTFROM", 2)
                .put("SORTBY", "SCORE").put("SORTBY_TABLE", UITableFixture.DATA_TABLE).put("SORTTYPE", "0"), UITableFixture.USER_ID);
        assertEquals(0, response.getLong(ResponseBuilder.STATUS_CODE));
        // TOTAL_COUNT counts every row the query matches, not only the page returned.
        assertEquals(5, response.getLong(ResponseBuilder.TOTAL_COUNT));
        assertEquals("alphabet,alpha", names(response.getJSONArray(ResponseBuilder.RESPONSE)));
        assertEquals(40, response.getJSONArray(ResponseBuilder.RESPONSE).getJSONObject(0).getInt(UITableFixture.DATA_TABLE + "_SCORE"));
    }

    @Test
    public void searchKeepsTheMatchingRowsOnly() throws Exception {
        // The search on NAME for "alpha" matches alpha and alphabet; without SORTTYPE, NAME sorts
        // ascending.
        JSONObject response = request(new JSONObject().put("LIMIT", 10).put("SEARCH_VALUE", "alpha").put("SEARCHBY", "NAME")
                .put("SEARCH_TABLE", UITableFixture.DATA_TABLE).put("SORTBY", "NAME").put("SORTBY_TABLE", UITableFixture.DATA_TABLE), UITableFixture.USER_ID);
        assertEquals(2, response.getLong(ResponseBuilder.TOTAL_COUNT));
        assertEquals("alpha,alphabet", names(response.getJSONArray(ResponseBuilder.RESPONSE)));
    }

    @Test
    public void aUserNotDelegatedTheTableGetsNoRows() throws Exception {
        // USER_ID + 1 has no delegated role, so the answer is status 7426 with no rows under
        // RESPONSE.
        JSONObject response = request(new JSONObject().put("LIMIT", 10), UITableFixture.USER_ID + 1);
        assertEquals(7426, response.getLong(ResponseBuilder.STATUS_CODE));
        assertFalse(response.has(ResponseBuilder.RESPONSE));
    }
}
