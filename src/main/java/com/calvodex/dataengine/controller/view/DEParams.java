package com.calvodex.dataengine.controller.view;

import com.calvodex.dataengine.controller.datarepository.DRQuery;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Parameters of one view request on a data repository: the query, the table window and the
 * values that the query's tokens are replaced with.
 */
public class DEParams {

    public View viw = new View();

    public static class View {
        /** Id of the view the request is for. */
        public Long element_id;
        /** Bounds on the repository's range field; the full span means no bound. */
        public Long range_from = Long.MIN_VALUE;
        public Long range_to = Long.MAX_VALUE;
        /** Time period of the request (seconds), used by the TIME_GENERATED token. */
        public Long from_time;
        public Long to_time;
        public Integer business_hour;
        public int business_hour_from;
        public int business_hour_to;
        public JSONArray business_days;
        /** Values of the query's tokens, by token name. */
        public HashMap<String, Object> extra_params = new HashMap<String, Object>();
        /** The export writer of an export request. */
        public Object exportHandle;
        public Query query = new Query();
        public RTable rtable = new RTable();
    }

    public static class Query {
        public DRQuery obj;
        /** Criteria added by the request to the view's own search. */
        public String search_text = "";
        public ArrayList<String> sort_col_list = new ArrayList<String>();
        public ArrayList<String> sort_col_order = new ArrayList<String>();
        /** Sort values of the last row of the previous page, as a JSON array. */
        public String search_after;
    }

    public static class RTable {
        /** "classic-table" or "matrix". */
        public String type = "classic-table";
        /** First row, counted from 1. */
        public int row_from = 1;
        public int page_size = 100;
        public JSONArray select_cols = new JSONArray();
    }
}
