/*
 * Loads one graph's configuration from DspGraphOptions, its available chart types from
 * DspGraphTypeMapping joined to DspGraphType, and its drill-down columns from
 * DspGraphDrillDownColumn, then optionally overlays a user's saved title, labels and limit from
 * DspUserGraphOptions. Each constructor runs the same order: copy the settings row into fields,
 * build the graph type list and default, build the column list, then apply user overrides, so
 * later steps win over earlier ones. Callers then use setGraphCriteria to fill query placeholders
 * and convertDataToHighChartFormat to turn result rows into series, and finally
 * generateHighChartGraph to wrap everything as one JSON object. The fields limit, groupBy,
 * yColumn, the drill-down lists, isDrillDown and hasHighchartData are shared state read across all
 * of these steps.
 */
package com.calvodex.dsp.framework.objects.graph;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.graph.GraphColumnTransformManager;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphObject implements Cloneable {

    public static Logger logger = Logger.getLogger(GraphObject.class.getName());
    private String graphTitle;
    /**
     * Key of the DspGraphOptions row; initializeColumnList also reads it to look up drill-down
     * columns, so it must be set before that step.
     */
    private Long graphOptId;
    private String xColumn;
    private String yColumn;
    private String xLable;
    private String yLable;
    private String sortOrder;
    private String groupBy;
    /**
     * Caps both the rows kept by getDataForLimitValue and the pageSize written by
     * setGraphCriteria; set from LIMIT_VALUE and then possibly replaced by a user's LIMIT.
     */
    private Long limit;
    /**
     * Chooses between one point per drill-down column (getMatrixSeriesData) and a single count
     * point (getCountSeriesData) for each row.
     */
    private Boolean isDrillDown;
    /**
     * First taken from DEFAULT_GRAPH_ID, then replaced by initailizeGraphOptions whenever mapping
     * rows exist, even with null if none is flagged IS_DEFAULT.
     */
    private Long defaultGraphId;
    /**
     * Set false once graph types load and true only when setDataForChart receives at least one
     * row.
     */
    private Boolean hasHighchartData;
    private JSONObject graphData;
    private JSONArray graphName; // name of available graph
    /**
     * Order is group-by column, then drill-down columns by priority, then the y column;
     * setGraphCriteria joins it into the COLUMNS placeholder.
     */
    private ArrayList<String> columnList; // All columns of graph drill down
    /**
     * Parallel to drillDownDisplayColumnList: the same index holds a column name and its localized
     * label.
     */
    private ArrayList<String> drillDownColumnList;
    private ArrayList<String> drillDownDisplayColumnList;
    /**
     * Only ever switched on by setGraphParamsValue; generateHighChartGraph emits it only when
     * true.
     */
    private boolean isSizeBasedGraph = false;

    /**
     * Create graph object with default column name & sort order 
     * @param graphOptionID
     * @throws Exception 
     */
    public GraphObject(Long graphOptionID) throws Exception {
        initializeGraphObject(graphOptionID, null);
    }

    @Override
    public GraphObject clone() throws CloneNotSupportedException {
        // Object.clone copies field references only, so the clone shares the column lists, graph
        // name array and graph data JSON with the original; changing one of them in place affects
        // both.
        return (GraphObject) super.clone();
    }

    /**
     * Create graph object with the user's custom graph options applied
     * @param graphOptionID
     * @param userID
     * @throws Exception 
     */
    public GraphObject(Long graphOptionID, Long userID) throws Exception {
        initializeGraphObject(graphOptionID, userID);
    }
    
    /**
     * Same load steps as initializeGraphObject, but user overrides are matched by report view
     * rather than by graph option, and only when both userID and reportViewID are non-null.
     */
    public GraphObject(Long graphOptionID, Long userID, Long reportViewID) throws Exception {
        HashMap<String, Object> graphSettings = getGraphParamsValue(graphOptionID);
        // Must run before initializeColumnList, which reads groupBy, yColumn and graphOptId set
        // here.
        setGraphParamsValue(graphSettings);
        // Runs after the settings copy so the default chart chosen from the type mappings replaces
        // DEFAULT_GRAPH_ID.
        initailizeGraphOptions(graphOptionID);
        initializeColumnList(graphSettings);
        if (reportViewID != null && userID != null) {
            initializeCustomGraphOptionsWithReportId(userID, reportViewID);
        }
    }

    /* Method to intialize the graph Object*/
    private void initializeGraphObject(Long graphOptionID, Long userID) throws Exception {
        HashMap<String, Object> graphSettings = getGraphParamsValue(graphOptionID);
        setGraphParamsValue(graphSettings);
        initailizeGraphOptions(graphOptionID);
        initializeColumnList(graphSettings);
        // Overrides are applied last so a user's saved title, labels and limit win over the table
        // defaults.
        if (userID != null) {
            initializeCustomGraphOptions(graphOptionID, userID);
        }
    }

    /**
     * Apply the user's custom title, labels and limit for the graph
     * @param graphOptionID
     * @param userID
     * @throws Exception 
     */
    private void initializeCustomGraphOptions(Long graphOptionID, Long userID) throws Exception {
        // Rows are matched on both graph option and user; when several match, only the first
        // returned row is used.
        Criteria criteria = new Criteria(Column.getColumn("DspUserGraphOptions", "GRAPH_ID"), graphOptionID, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("DspUserGraphOptions", "USER_ID"), userID, 0));
        ArrayList<HashMap<String, Object>> customGraphOptionList = DBUtils.getTableValues("DspUserGraphOptions", criteria);
        if (customGraphOptionList != null && !customGraphOptionList.isEmpty()) {
            HashMap<String, Object> customGraphOptionMap = customGraphOptionList.get(0);
            // Each column present in the row replaces the value loaded from DspGraphOptions; LIMIT
            // goes through its string form, so a stored 10 becomes 10L.
            if (customGraphOptionMap.containsKey("GRAPH_TITLE")) {
                setGraphTitle(customGraphOptionMap.get("GRAPH_TITLE").toString());
            }
            if (customGraphOptionMap.containsKey("XLABEL")) {
                setxLable(customGraphOptionMap.get("XLABEL").toString());
            }
            if (customGraphOptionMap.containsKey("YLABEL")) {
                setyLable(customGraphOptionMap.get("YLABEL").toString());
            }
            if (customGraphOptionMap.containsKey("LIMIT")) {
                setLimit(Long.parseLong(customGraphOptionMap.get("LIMIT").toString()));
            }
        }
    }
    
    private void initializeCustomGraphOptionsWithReportId(Long userID, Long reportViewID) throws Exception {
        // Matched on report view and user instead of graph option; unlike the graph-keyed variant,
        // a present but null column leaves the earlier value in place.
        Criteria criteria = new Criteria(Column.getColumn("DspUserGraphOptions", "REPORT_VIEW_ID"), reportViewID, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("DspUserGraphOptions", "USER_ID"), userID, 0));
        ArrayList<HashMap<String, Object>> customGraphOptionList = DBUtils.getTableValues("DspUserGraphOptions", criteria);
        if (customGraphOptionList != null && !customGraphOptionList.isEmpty()) {
            HashMap<String, Object> customGraphOptionMap = customGraphOptionList.get(0);
            if (customGraphOptionMap.containsKey("GRAPH_TITLE") && customGraphOptionMap.get("GRAPH_TITLE") != null) {
                setGraphTitle(customGraphOptionMap.get("GRAPH_TITLE").toString());
            }
            if (customGraphOptionMap.containsKey("XLABEL") && customGraphOptionMap.get("XLABEL") != null) {
                setxLable(customGraphOptionMap.get("XLABEL").toString());
            }
            if (customGraphOptionMap.containsKey("YLABEL") && customGraphOptionMap.get("YLABEL") != null) {
                setyLable(customGraphOptionMap.get("YLABEL").toString());
            }
            if (customGraphOptionMap.containsKey("LIMIT") && customGraphOptionMap.get("LIMIT") != null) {
                setLimit(Long.parseLong(customGraphOptionMap.get("LIMIT").toString()));
            }
        }
    }

    /**
     * Initialize drill down column list
     * @param graphSettings
     * @throws Exception 
     */
    private void initializeColumnList(HashMap<String, Object> graphSettings) throws Exception {
        ArrayList<String> columnLists = new ArrayList<String>();
        // Group-by column goes first so it leads the selected columns; with groupBy "OWNER",
        // drill-down ["A","B"] and yColumn "COUNT" the list becomes [OWNER, A, B, COUNT].
        columnLists.add(getGroupBy());
        HashMap<String, ArrayList<String>> columnMap = getDrillDowncolumns(getGraphOptId());
        setDrillDownColumnList(columnMap.get("COLUMN_NAME"));
        setDrillDownDisplayColumnList(columnMap.get("COLUMN_DISPLAY_NAME"));
        // getDrillDowncolumns always puts both lists in its map, possibly empty, so this addAll
        // has a list to read even when no drill-down rows exist.
        columnLists.addAll(getDrillDownColumnList());
        columnLists.add(getyColumn());
        setColumnList(columnLists);
    }

    /* Method to get Graph option values in a map*/
    private HashMap<String, Object> getGraphParamsValue(Long graphOptionID) throws Exception {
        // Returns an empty map when the option row is missing, which setGraphParamsValue treats as
        // nothing to apply.
        HashMap<String, Object> graphParams = new HashMap<String, Object>();
        Row row;
        Criteria criteria = new Criteria(Column.getColumn("DspGraphOptions", "GRAPH_OPT_ID"), graphOptionID, 0);
        DataObject dObj = DBUtils.getPersistence().get("DspGraphOptions", criteria);
        if (!dObj.isEmpty()) {
            row = dObj.getRow("DspGraphOptions");
            if (row != null) {
                // Copies every column of the row keyed by its column name, so keys match names
                // such as GRAPH_TITLE and LIMIT_VALUE that setGraphParamsValue looks for.
                List tableColumns = row.getColumns();
                Iterator tableColumnNames = tableColumns.iterator();
                while (tableColumnNames.hasNext()) {
                    String columnName = tableColumnNames.next().toString();
                    graphParams.put(columnName, row.get(columnName));
                }
            }
        } else {
            logger.log(Level.INFO, "No Graph option available for the grap option Id -{0}", graphOptionID);
        }
        return graphParams;
    }

    /*Method for retrieve the Drill Down options for graph*/
    private HashMap<String, ArrayList<String>> getDrillDowncolumns(Long graphOptionID) throws Exception {
        // Display names are localized here at load time, so drillDownDisplayColumnList holds
        // translated text rather than resource keys.
        AdapterI18NBase rb = I18NUtils.getInstance();
        HashMap<String, ArrayList<String>> columnsMap = new HashMap<String, ArrayList<String>>();
        ArrayList<String> columns = new ArrayList<String>();
        ArrayList<String> displayColumns = new ArrayList<String>();
        DataObject dObj;
        Criteria criteria = new Criteria(Column.getColumn("DspGraphDrillDownColumn", "GRAPH_OPT_ID"), graphOptionID, 0);
        // Sorting on PRIORITY fixes the order of drill-down columns, and with it the selected
        // column order and the order of points in each drill-down series.
        SortColumn sortColumn = new SortColumn(Column.getColumn("DspGraphDrillDownColumn", "PRIORITY"), Boolean.TRUE.booleanValue());
        Column column = Column.getColumn(null, "*");
        SelectQuery selectQuery = new SelectQueryImpl(new Table("DspGraphDrillDownColumn"));
        selectQuery.setCriteria(criteria);
        selectQuery.addSortColumn(sortColumn);
        selectQuery.addSelectColumn(column);
        dObj = DBUtils.getPersistence().get(selectQuery);
        if (!dObj.isEmpty()) {
            Iterator iter = dObj.getRows("DspGraphDrillDownColumn");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                // Both lists grow together inside one loop, keeping name and display label at the
                // same index.
                columns.add((String) row.get("COLUMN_NAME"));
                displayColumns.add(rb.getString((String) row.get("COLUMN_DISPLAY_NAME")));
            }
        } else {
            logger.log(Level.FINE, "No drill down columns available for the grap option Id -{0}", graphOptionID);
        }
        columnsMap.put("COLUMN_NAME", columns);
        columnsMap.put("COLUMN_DISPLAY_NAME", displayColumns);
        return columnsMap;
    }

    private void initailizeGraphOptions(Long graphOptionID) throws Exception {
        AdapterI18NBase rb = I18NUtils.getInstance();
        // Joins each mapping to its graph type on GRAPH_ID so the type's name and function can be
        // read from the same DataObject below.
        Join join = new Join("DspGraphTypeMapping", "DspGraphType", new String[]{"GRAPH_ID"}, new String[]{"GRAPH_ID"}, 2);
        Criteria criteria = new Criteria(Column.getColumn("DspGraphTypeMapping", "GRAPH_OPT_ID"), graphOptionID, 0);
        // Sorting on GRAPH_ID gives the graph name list a stable order by id.
        SortColumn sortColumn = new SortColumn(Column.getColumn("DspGraphTypeMapping", "GRAPH_ID"), Boolean.TRUE.booleanValue());
        Column column = Column.getColumn(null, "*");
        SelectQuery selectQuery = new SelectQueryImpl(new Table("DspGraphTypeMapping"));
        selectQuery.addJoin(join);
        selectQuery.setCriteria(criteria);
        selectQuery.addSortColumn(sortColumn);
        selectQuery.addSelectColumn(column);
        DataObject dObj = DBUtils.getPersistence().get(selectQuery);
        if (!dObj.isEmpty()) {
            Iterator<Row> baseItrerator = dObj.getRows("DspGraphTypeMapping");
            if (!baseItrerator.hasNext()) {
                logger.log(Level.INFO, "{0} table is empty", "DspGraphTypeMapping");
            }
            JSONArray graphNames = new JSONArray();
            Long graphID =null;
            while (baseItrerator.hasNext()) {
                Row baseRow = baseItrerator.next();
                // Function name starts as the mapping's own value and is replaced below by the
                // graph type's value when that one is non-null.
                String graphLocation = "";
                Boolean status = (Boolean) baseRow.get("IS_DEFAULT");
                if (baseRow.get("GRAPH_FUNCTION_NAME") != null) {
                    graphLocation = baseRow.get("GRAPH_FUNCTION_NAME").toString();
                }
                // Each flagged row overwrites graphID, so if several mappings are flagged default
                // the last one in GRAPH_ID order is kept.
                if (status) {
                    graphID =  (Long) baseRow.get("GRAPH_ID");
                    status =  Boolean.FALSE;
                }
                // Finds the joined type row for this mapping inside the already fetched
                // DataObject; a mapping with no type row adds no entry to the list but can still
                // set the default.
                Criteria referenceRowCriteria = new Criteria(Column.getColumn("DspGraphTypeMapping", "GRAPH_ID"), baseRow.get("GRAPH_ID"), 0);
                Row referenceRow = dObj.getRow("DspGraphType", referenceRowCriteria);
                if (referenceRow != null) {
                    if (referenceRow.get("GRAPH_FUNCTION_NAME") != null) {
                        graphLocation = referenceRow.get("GRAPH_FUNCTION_NAME").toString();
                    }
                    JSONObject graphNameMap = new JSONObject();
                    graphNameMap.put("OBJECT_ID", (Long) baseRow.get("GRAPH_ID"));
                    graphNameMap.put("OBJECT_NAME", referenceRow.get("GRAPH_NAME"));
                    // Display name is localized now, while OBJECT_NAME keeps the raw GRAPH_NAME.
                    graphNameMap.put("OBJECT_DISPLAY_NAME", rb.getString((String) referenceRow.get("GRAPH_DISPLAY_NAME")));
                    graphNameMap.put("FUNCTION_NAME", graphLocation);
                    graphNames.put(graphNameMap);
                }
            }
            setDefaultGraphId(graphID);
            // Cleared here and set again only when setDataForChart sees rows.
            setHasHighchartData(Boolean.FALSE);
            setGraphName(graphNames);
        } else {
            logger.log(Level.INFO, "No Graph mapping available for the grap option Id -{0}", graphOptionID);
        }
    }

    /**
     * Copies known settings keys onto fields; a missing or null key leaves that field as it was,
     * and numeric keys go through their string form, so "25" becomes 25L.
     */
    public void setGraphParamsValue(HashMap<String, Object> graphSettings) {
        if (graphSettings != null && !graphSettings.isEmpty()) {
            if (graphSettings.containsKey("GRAPH_OPT_ID") && graphSettings.get("GRAPH_OPT_ID") != null) {
                setGraphOptId(Long.parseLong(graphSettings.get("GRAPH_OPT_ID").toString()));
            }
            if (graphSettings.containsKey("GRAPH_TITLE") && graphSettings.get("GRAPH_TITLE") != null) {
                setGraphTitle(graphSettings.get("GRAPH_TITLE").toString());
            }
            if (graphSettings.containsKey("XCOLUMN") && graphSettings.get("XCOLUMN") != null) {
                setxColumn(graphSettings.get("XCOLUMN").toString());
            }
            if (graphSettings.containsKey("YCOLUMN") && graphSettings.get("YCOLUMN") != null) {
                setyColumn(graphSettings.get("YCOLUMN").toString());
            }
            if (graphSettings.containsKey("XLABEL") && graphSettings.get("XLABEL") != null) {
                setxLable(graphSettings.get("XLABEL").toString());
            }
            if (graphSettings.containsKey("YLABEL") && graphSettings.get("YLABEL") != null) {
                setyLable(graphSettings.get("YLABEL").toString());
            }
            if (graphSettings.containsKey("GROUP_BY") && graphSettings.get("GROUP_BY") != null) {
                setGroupBy(graphSettings.get("GROUP_BY").toString());
            }
            if (graphSettings.containsKey("LIMIT_VALUE") && graphSettings.get("LIMIT_VALUE") != null) {
                setLimit(Long.parseLong(graphSettings.get("LIMIT_VALUE").toString()));
            }
            if (graphSettings.containsKey("SORT_ORDER") && graphSettings.get("SORT_ORDER") != null) {
                setSortOrder(graphSettings.get("SORT_ORDER").toString());
            }
            if (graphSettings.containsKey("DEFAULT_GRAPH_ID") && graphSettings.get("DEFAULT_GRAPH_ID") != null) {
                setDefaultGraphId(Long.parseLong(graphSettings.get("DEFAULT_GRAPH_ID").toString()));
            }
            
            if (graphSettings.containsKey("HAS_DRILLDOWN") && graphSettings.get("HAS_DRILLDOWN") != null) {
                // The value is cast, so HAS_DRILLDOWN must arrive as a Boolean.
                setIsDrillDown((Boolean)graphSettings.get("HAS_DRILLDOWN"));
            }
                
            // The comparison is case-insensitive, so a y column of "File_Size" is treated as
            // size-based; yColumn must already be non-null here.
            String yColCheck = getyColumn().toLowerCase();
            
            // mark graphs whose y column holds a size value
            if(yColCheck.equals("folder_size") || yColCheck.equals("stale_size") || yColCheck.equals("non_business_size") || yColCheck.equals("size") 
                    || yColCheck.equals("file_size") || yColCheck.equals("size_on_disk")){
               // Only switches the flag on; a later call with a non-size y column does not reset
               // it.
               setisSizeBasedGraph(true); 
            }
        }
    }

    /**
     * Title and labels are localized at output time, while Data carries whatever
     * convertDataToHighChartFormat last stored, or null if it never ran.
     */
    public JSONObject generateHighChartGraph() throws JSONException {
        AdapterI18NBase rb = I18NUtils.getInstance();
        JSONObject highChartGraph = new JSONObject();
        highChartGraph.put("LIMIT_VALUE", getLimit());
        highChartGraph.put("DEFAULT_GRAPH_ID", getDefaultGraphId());
        highChartGraph.put("GRAPH_NAME", getGraphName());
        highChartGraph.put("GRAPH_TITLE", rb.getString(getGraphTitle()));
        highChartGraph.put("XLABEL", rb.getString(getxLable()));
        highChartGraph.put("YLABEL", rb.getString(getyLable()));
        highChartGraph.put("GRAPH_ID", getGraphOptId());
        highChartGraph.put("hasHighChartData", getHasHighchartData());
        // The size flag key is omitted rather than written as false, so consumers see it only for
        // size-based graphs.
        if(getisSizeBasedGraph()){
            highChartGraph.put("isSizeBasedGraph", getisSizeBasedGraph());
        }
        highChartGraph.put("Data", getGraphData());
        return highChartGraph;
    }

    public String getxColumn() {
        return xColumn;
    }

    public void setxColumn(String xColumn) {
        this.xColumn = xColumn;
    }

    public String getyColumn() {
        return yColumn;
    }

    public void setyColumn(String yColumn) {
        this.yColumn = yColumn;
    }

    public String getxLable() {
        return xLable;
    }

    public void setxLable(String xLable) {
        this.xLable = xLable;
    }

    public String getyLable() {
        return yLable;
    }

    public void setyLable(String yLable) {
        this.yLable = yLable;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(String groupBy) {
        this.groupBy = groupBy;
    }

    public Long getLimit() {
        return limit;
    }

    public void setLimit(Long limit) {
        this.limit = limit;
    }

    public String getGraphTitle() {
        return graphTitle;
    }

    public void setGraphTitle(String graphTitle) {
        this.graphTitle = graphTitle;
    }

    public Long getGraphOptId() {
        return graphOptId;
    }

    public void setGraphOptId(Long graphOptId) {
        this.graphOptId = graphOptId;
    }

    public Long getDefaultGraphId() {
        return defaultGraphId;
    }

    public void setDefaultGraphId(Long defaultGraphId) {
        this.defaultGraphId = defaultGraphId;
    }

    public ArrayList<String> getColumnList() {
        return columnList;
    }

    public void setColumnList(ArrayList<String> columnList) {
        this.columnList = columnList;
    }

    public ArrayList<String> getDrillDownDisplayColumnList() {
        return drillDownDisplayColumnList;
    }

    public void setDrillDownDisplayColumnList(ArrayList<String> drillDownDisplayColumnList) {
        this.drillDownDisplayColumnList = drillDownDisplayColumnList;
    }

    public JSONArray getGraphName() {
        return graphName;
    }

    public void setGraphName(JSONArray graphName) {
        this.graphName = graphName;
    }

    public Boolean getIsDrillDown() {
        return isDrillDown;
    }

    public void setIsDrillDown(Boolean isDrillDown) {
        this.isDrillDown = isDrillDown;
    }
    
    public Boolean getisSizeBasedGraph() {
        return isSizeBasedGraph;
    }

    public void setisSizeBasedGraph(Boolean isSizeBasedGraph) {
        this.isSizeBasedGraph = isSizeBasedGraph;
    }

    public JSONObject getGraphData() {
        return graphData;
    }

    public void setGraphData(JSONObject graphData) {
        this.graphData = graphData;
    }

    public Boolean getHasHighchartData() {
        return hasHighchartData;
    }

    public void setHasHighchartData(Boolean hasHighchartData) {
        this.hasHighchartData = hasHighchartData;
    }

    public ArrayList<String> getDrillDownColumnList() {
        return drillDownColumnList;
    }

    public void setDrillDownColumnList(ArrayList<String> drillDownColumnList) {
        this.drillDownColumnList = drillDownColumnList;
    }

    /**
     * Keeps the first limit rows in their given order: with limit 5, twelve rows give rows 0 to 4
     * and three rows give all three; null data gives an empty list. limit must be non-null because
     * it is unboxed in the loop test.
     */
    protected ArrayList<HashMap<String, Object>> getDataForLimitValue(ArrayList<HashMap<String, Object>> data) {
        ArrayList<HashMap<String, Object>> limitData = new ArrayList<HashMap<String, Object>>();
        if (data != null) {
            int size = data.size();
            for (int index = 0; index < getLimit() && index < size; index++) {
                limitData.add(data.get(index));
            }
        }
        return limitData;
    }

    /**
     * Generate graph text for all graph Types eg:- Graph Title,XLable,YLable
     * @return
     * @throws Exception 
     */
    protected JSONObject getAllGraphText() throws Exception {
        // Builds axis and title text objects in chart form; any of title, xLable or yLable that is
        // null is left out entirely instead of written empty.
        AdapterI18NBase rb = I18NUtils.getInstance();
        JSONObject graphText = new JSONObject();
        JSONObject xLableText;
        JSONObject yLableText;
        if (getxLable() != null) {
            xLableText = new JSONObject();
            xLableText.put("title", new JSONObject().put("text", rb.getString(getxLable())));
            graphText.put("xAxis", xLableText);
        }
        if (getyLable() != null) {
            yLableText = new JSONObject();
            yLableText.put("title", new JSONObject().put("text", rb.getString(getyLable())));
            graphText.put("yAxis", yLableText);
        }
        if (getGraphTitle() != null) {
            graphText.put("title", new JSONObject().put("text", rb.getString(getGraphTitle())));
        }
        return graphText;
    }

    /**
     * Fills and returns the caller's map itself; paging always starts at row "1" with pageSize
     * equal to limit, so limit must be non-null.
     */
    public HashMap<String, Object> setGraphCriteria(HashMap<String, Object> graphCriteria) {
        HashMap<String, Object> limitMap = new HashMap<String, Object>();
        limitMap.put("pageSize", getLimit().toString());
        limitMap.put("rowNumber", "1");
        graphCriteria.put("${LIMIT}", limitMap);

        HashMap<String, Object> orderByMap = new HashMap<String, Object>();
        // Results are ordered by the y column using sortOrder exactly as stored.
        String sortColumn = getyColumn().toString();
        String sortOrder = getSortOrder();
        orderByMap.put("sortColumn", sortColumn);
        orderByMap.put("sortOrder", sortOrder);
        graphCriteria.put("${ORDER_BY}", orderByMap);

        String groupByColumnString = getGroupBy();
        StringBuilder columnNameListBuil = new StringBuilder();
        // Appends a comma after every column, and the trailing one is stripped below: [OWNER, A,
        // COUNT] becomes "OWNER,A,COUNT", while an empty list stays "".
        for (String x : getColumnList()) {
            columnNameListBuil.append(x).append(",");
        }
        String columnNameList = columnNameListBuil.toString();

        if (columnNameList != null && !columnNameList.isEmpty() && columnNameList.endsWith(",")) {
            columnNameList = columnNameList.substring(0, columnNameList.length() - 1);
        }

        graphCriteria.put("${GROUP_BY}", groupByColumnString);
        // Both the GROUP_BY and SELECT_COLUMN placeholders receive the group-by column.
        graphCriteria.put("${SELECT_COLUMN}", groupByColumnString);
        graphCriteria.put("${COLUMNS}", columnNameList);
        return graphCriteria;

    }

    /**
     * Returns raw, unlocalized values, unlike generateHighChartGraph.
     */
    public HashMap<String, Object> getGraphListMap() {
        HashMap<String, Object> graphListMap = new HashMap<String, Object>();
        graphListMap.put("xColumn", getxColumn());
        graphListMap.put("yColumn", getyColumn());
        graphListMap.put("xColumnLabel", getxLable());
        graphListMap.put("yColumnLabel", getyLable());
        graphListMap.put("graphTitle", getGraphTitle());
        return graphListMap;
    }

    /**
     * Get highchart point values
     * @param name
     * @param y - value
     * @param xcolumnId
     * @param xcolumn - column name
     * @param ycolumnId
     * @param ycolumn - column name
     * @return
     * @throws JSONException 
     */
    protected JSONObject getGraphPoints(Object name, Object y, Object xcolumnId, Object xcolumn, Object ycolumnId, Object ycolumn) throws JSONException {
        // y is parsed from its string form, so 42 or "42" give 42L and a non-integer such as "4.5"
        // throws NumberFormatException; a null xcolumnId becomes "-NA-", while yColumnId is stored
        // as given.
        JSONObject dataObject = new JSONObject();
        dataObject.put("name", name);
        dataObject.put("y", Long.parseLong(y.toString()));
        dataObject.put("xColumnId", xcolumnId != null ? xcolumnId : "-NA-");
        dataObject.put("xcolumn", xcolumn);
        dataObject.put("yColumnId", ycolumnId);
        dataObject.put("yColumn", ycolumn);
        return dataObject;
    }

    /**
     * Prepare data for highchart format
     * @param data
     * @return
     * @throws Exception 
     */
    public Boolean convertDataToHighChartFormat(ArrayList<HashMap<String, Object>> data) throws Exception {

        // Trims rows to limit before building series, so the chart never has more categories than
        // limit; always returns true, and hasHighchartData is updated inside setDataForChart.
        JSONObject graphData = new JSONObject();
        data = getDataForLimitValue(data);
        graphData = setDataForChart(data);
        setGraphData(graphData);
        return true;
    }

    /**
     * Prepare chart Data for different graph type
     * @param datas
     * @return
     * @throws Exception 
     */
    private JSONObject setDataForChart(ArrayList<HashMap<String, Object>> datas) throws Exception {
        JSONObject chartData = new JSONObject();
        Iterator iter = datas.iterator();
        JSONArray dataArray = new JSONArray();
        // With no rows the result is an empty object with no "series" key and hasHighchartData
        // becomes false.
        if (iter.hasNext()) {
            setHasHighchartData(Boolean.TRUE);
            // Categories are computed for the whole list up front, so categories.get(index) lines
            // up with the row returned by the same iteration.
            JSONArray categories = getChartXAxisCategories(datas);
            Integer index = 0;
            while (iter.hasNext()) {
                JSONObject chartJsonData = new JSONObject();
                // Series name and id are both the row's category display value.
                chartJsonData.put("name", categories.get(index));
                chartJsonData.put("id", categories.get(index));
                HashMap<String, Object> chartDataMap = (HashMap<String, Object>) iter.next();
                // Drill-down rows yield one point per drill-down column; other rows yield one
                // point for the y column.
                if (getIsDrillDown()) {
                    chartJsonData.put("data", getMatrixSeriesData(chartDataMap));
                } else {
                    chartJsonData.put("data", getCountSeriesData(chartDataMap));
                }
                dataArray.put(chartJsonData);
                index++;
            }
            chartData.put("series", dataArray);
        } else {
            setHasHighchartData(Boolean.FALSE);
        }
        return chartData;
    }

    /**
     * Generate category name for x Axis values
     * @param chartData
     * @return
     * @throws Exception 
     */
    private JSONArray getChartXAxisCategories(ArrayList<HashMap<String, Object>> chartData) throws Exception {
        // Reads the group-by value of each row, with nulls already replaced by "-NA-", then maps
        // each through the transform for xColumn to get a display value.
        JSONArray columnValues = getChartColumnValue(chartData, getGroupBy());
        JSONArray columnDisplayValues = new JSONArray();
        int length = columnValues.length();
        for (int i = 0; i < length; i++) {
            Object data = columnValues.get(i);
            columnDisplayValues.put(getObjectNameFromId(data, getxColumn()));
        }
        return columnDisplayValues;
    }

    /**
     * Get series data for drill down graph
     * @param yValues
     * @return
     * @throws Exception 
     */
    private JSONArray getMatrixSeriesData(HashMap<String, Object> yValues) throws Exception {
        JSONArray seriesData = new JSONArray();
        // Walks the two drill-down lists by shared index: with columns [A,B], labels [Alpha,Beta]
        // and row {A:3, B:5, OWNER:7} grouped by OWNER, it makes points (Alpha, 3, 7) and (Beta,
        // 5, 7).
        int length = getDrillDownColumnList().size();
        for (int index = 0; index < length; index++) {
            String key = getDrillDownColumnList().get(index);
            JSONObject dataObject = new JSONObject();
            dataObject = getGraphPoints(getDrillDownDisplayColumnList().get(index), yValues.get(key), yValues.get(getGroupBy()), xColumn, null, getDrillDownColumnList().get(index));
            seriesData.put(dataObject);
        }
        return seriesData;
    }

    /**
     * Get series data for graph without drill down
     * @param yValues
     * @return
     * @throws Exception 
     */
    private JSONArray getCountSeriesData(HashMap<String, Object> yValues) throws Exception {
        JSONArray seriesData = new JSONArray();
        JSONObject dataObject = new JSONObject();
        AdapterI18NBase rb = I18NUtils.getInstance();
        // A single point named by the localized y label, taking its value from the y column and
        // its x id from the group-by column.
        dataObject = getGraphPoints(rb.getString(getyLable()), yValues.get(getyColumn()), yValues.get(getGroupBy()), xColumn, null, yColumn);
        seriesData.put(dataObject);
        return seriesData;
    }

    /**
     * Get list of column values
     * @param chartData
     * @param columnName
     * @return 
     */
    private JSONArray getChartColumnValue(ArrayList<HashMap<String, Object>> chartData, String columnName) {
        JSONArray columnValues = new JSONArray();
        Iterator iter = chartData.iterator();
        while (iter.hasNext()) {
            HashMap<String, Object> data = (HashMap<String, Object>) iter.next();
            Object name = data.get(columnName);
            // Absent or null values become the "-NA-" placeholder so each row still yields one
            // category.
            columnValues.put(name == null ? "-NA-" : name);
        }
        return columnValues;
    }

    /*Generate a category name for category ID*/
    protected Object getObjectNameFromId(Object data, String xcolumnName) throws Exception {
        // When data is null the column name itself is returned; from getChartXAxisCategories data
        // is never null, because nulls were already replaced by "-NA-".
        if (data != null) {
            xcolumnName = GraphColumnTransformManager.getInstance().getColumnDisplayValue(xcolumnName, data);
        }
        return xcolumnName;
    }

}
