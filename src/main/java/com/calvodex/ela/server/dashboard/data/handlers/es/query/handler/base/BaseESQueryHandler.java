/*
 * Shared output step for the Elasticsearch dashboard handlers: it turns the result maps into a
 * two-column table whose columns are the map keys named by XCOLUMN and YCOLUMN in the search JSON.
 * Subclasses supply the query and criteria and may override getData.
 */
package com.calvodex.ela.server.dashboard.data.handlers.es.query.handler.base;

import com.adventnet.ds.query.Query;
import com.adventnet.la.util.ProductBundle;
import com.calvodex.ela.server.dashboard.data.handlers.db.query.handler.base.BaseQueryHandler;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseESQueryHandler extends BaseQueryHandler {

  @Override
  public abstract Query getDefaultQuery();

  @Override
  public abstract void appendAllCriteria(Query query, JSONObject searchJSON) throws JSONException;

  @Override
  public JSONArray getData(JSONObject searchJSON, LinkedList<HashMap<Object,Object>> result) throws JSONException {

    JSONObject mainObject = new JSONObject();
    JSONArray columnArray = new JSONArray();
    JSONArray rowArray = new JSONArray();
    JSONArray resultArray = new JSONArray();
    String xColumn = searchJSON.optString("XCOLUMN" ,null);
    String yColumn = searchJSON.optString("YCOLUMN" ,null);

    columnArray.put(xColumn);
    columnArray.put(yColumn);
    for(HashMap<Object, Object> singleRowHashMap : result) {
      JSONArray tempArray = new JSONArray();

      // String values are looked up through ProductBundle as text keys and other values pass
      // through unchanged, so with columns RULE_DISPLAY_NAME and HISTORY_ID a row of a name and 7
      // becomes the looked-up text and 7.
      tempArray.put(new JSONObject().put("VALUE" ,(singleRowHashMap.get(xColumn) instanceof String) ? ProductBundle.getInstance().getString((String)singleRowHashMap.get(xColumn)) : singleRowHashMap.get(xColumn)));
      tempArray.put(new JSONObject().put("VALUE" ,(singleRowHashMap.get(yColumn) instanceof String) ? ProductBundle.getInstance().getString((String)singleRowHashMap.get(yColumn)) : singleRowHashMap.get(yColumn)));
      rowArray.put(tempArray);
    }
    mainObject.put("COLUMNS", columnArray);
    mainObject.put("ROWS", rowArray);
    // The table object is wrapped in a one-element array.
    resultArray.put(mainObject);
    return resultArray;
  }
}
