/*
 * Lists top-level correlation rules grouped by group name, reading every NbaRule row and ignoring
 * the request parameters. Rows whose parent rule is other than -1 are skipped. Each remaining
 * row's NAME and RID become an entry in its group's list.
 */
package com.calvodex.ela.webclient.ember.servlet.data.custom.correlation;

import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetRuleListServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler elarequestHandler = new ClientRequestHandler(req, resp);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        try {
            // A null criteria fetches all NbaRule rows.
            DataObject dobj = PersistenceDBUtil.getPersistence().get("NbaRule", (Criteria) null);
            Iterator<?> itr = dobj.getRows("NbaRule");
            JSONObject ruleList = new JSONObject();
            while (itr.hasNext()) {
                Row row = (Row) itr.next();

                // Only rows with no parent, or with parent "-1", are kept. For example, rows A
                // (G1), B (G1) and C (G2, parent 5) give {"G1":{"list":[A,B],"hasDropdown":true}}.
                if (row.get("PARENTRULEID") != null && !row.get("PARENTRULEID").toString().equals("-1")) {
                    continue;
                }

                JSONObject innerObject = new JSONObject();

                innerObject.put("name", row.get("NAME").toString());
                innerObject.put("id", row.get("RID").toString());

                // The first row of a group creates its entry with hasDropdown true. Later rows of
                // that group append to the existing list in row order.
                if (ruleList.has(row.get("GROUPNAME").toString())) {
                    ruleList.getJSONObject(row.get("GROUPNAME").toString()).getJSONArray("list").put(innerObject);
                } else {
                    JSONObject obj = new JSONObject();
                    obj.put("list", new JSONArray().put(innerObject));
                    obj.put("hasDropdown", true);
                    ruleList.put(row.get("GROUPNAME").toString(), obj);
                }
            }
            // This is added only after the loop finishes. A failure on any row, such as a null
            // NAME or GROUPNAME, therefore leaves RULE_LIST out entirely.
            responseBuilder.addKeyPair("RULE_LIST", ruleList);
        } catch (Exception ex) {
            // No status is set here, so the response is still written, just without RULE_LIST.
            ex.printStackTrace();
        }
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }
}
