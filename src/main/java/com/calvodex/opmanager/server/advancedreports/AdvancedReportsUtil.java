/*
 * Builds the column catalogue used when designing an advanced report, then turns a saved selection
 * into SQL, runs it and shapes the rows for a grid, a paginated page or an export helper.
 * getModuleData reads module and component definitions from the shared data store, adds
 * custom-field and monitor pseudo-components, and returns grouped column lists and filter
 * descriptions. generateReport parses the selection and builds the inventory query through
 * generateInventoryQuery (select columns, joins, user scoping, default condition, filters, group
 * by). It can wrap that query in a performance query, binds filter values with
 * setPreparedStatementValues and formats each row. The instance fields are per-report scratch
 * state: flags, filtersMap, group-by data and headers are set while the query is built, read while
 * rows are read, and never cleared by the class.
 */
package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.db.api.FilterReadOnlyQueries;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.CustomReportParams;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.calvodex.opmanager.server.lazyloading.ReportLazyLoading;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvancedReportsUtil {
	
	/**
	 * Shared module definitions from the data store singleton; getModuleData and
	 * generateInventoryQuery take their Module and Component objects from it.
	 */
	AdvancedReportsDataStore dataStore;
	
	/**
	 * Position in the query being built where the next select columns are inserted, just before
	 * "FROM <basetable>". It is -1 until addSelectColumnsToQuery first looks it up, then moves
	 * past each insert so components keep their order.
	 */
	int indexOfFromMObj = -1;
	
	/**
	 * When true the select list becomes a single count, and generateReport returns only record and
	 * page totals without grouping, ordering or limits.
	 */
	private boolean getOnlyModelData = false;

	/**
	 * Paging request: "page", "rows", "totalrows" and "records" are read from it; when null the
	 * full result is returned with headers instead of one page.
	 */
	private Properties paginationProps = null;
	
	private boolean isPreviewReport = false;
	
	public AdvancedReportsUtil(){
		dataStore = AdvancedReportsDataStore.getInstance();
	}
	
	/**
	 * Paged constructor: props drive LIMIT/OFFSET and page totals, and getOnlyColumnData selects
	 * the count-only mode.
	 */
	public AdvancedReportsUtil(Properties props, boolean getOnlyColumnData) {
		dataStore = AdvancedReportsDataStore.getInstance();
		paginationProps = props;
		getOnlyModelData = getOnlyColumnData;
	}
	
	public Module getNewModuleObject(){
		return new Module();
	}
	
	public Component getNewComponentObject(){
		return new Component();
	}
	
	public InventoryProperties getNewInventoryPropertiesObject(){
		return new InventoryProperties();
	}
	
	/**
	 * Column titles built by initHeader, group-by titles first; handed to the export helper and
	 * returned under "headers".
	 */
	List headers = new ArrayList();
	private Set moNamesForPerformanceData = new LinkedHashSet();
	/**
	 * Component id to group-by column name, filled by getGroupByWithOrder; initHeader scans it for
	 * component 1's DISPLAYNAME.
	 */
	private Map groupByIdVsColName = new HashMap();
	private Set moIdsSet = new LinkedHashSet();
	private Module module;
	/**
	 * Every qualified column written into the select list, plus group-by and base columns; when
	 * grouping, all of them form the GROUP BY list.
	 */
	private Set<String> allColumnsFormattedNames = new LinkedHashSet<>();
	private Set<String> displayNamesForResultSet = new LinkedHashSet<>();
	/**
	 * Number of group-by entries in the request; row grouping in generateReport uses the first
	 * display name, and the second one only when there are exactly two.
	 */
	private int groupByCount = 0;
	private List groupByDisplayNames = new ArrayList<>();
	/**
	 * Set once a default WHERE condition is written, so the later filter and alert-time blocks
	 * start with AND instead of WHERE.
	 */
	private boolean defaultCond = false;
	/**
	 * Holds, per filter id ("1", "2"...), the SQL fragment with a ? placeholder, plus "values"
	 * (filter id to the value to bind) and "types" (filter id to whether it is bound as a long).
	 */
	protected Map filtersMap= new HashMap();
	private JSONObject filters;
	/**
	 * Select alias (display name) to column properties, for columns with value lists or custom
	 * functions; used to translate raw values and to pick header types.
	 */
	private Map <String, InventoryProperties>customFunctions = new HashMap<>();

	private AdvReportsMonitorsDataUtil monitorsUtil = new AdvReportsMonitorsDataUtil();
	/**
	 * Which optional tables were selected as components (…InQuery) or used in filters (…InFilter);
	 * together they decide which extra joins are appended for user scoping and for tables used
	 * only by filters.
	 */
	private boolean opManagerObjectPresentInQuery = false;
	private boolean nodePresentInQuery = false;
	private boolean topoObjectPresentInQuery = false;
	
	private boolean opManagerObjectPresentInFilter = false;
	private boolean nodePresenttInFilter = false;
	private boolean topoObjectPresentInFilter = false;
	
	private boolean snmpInterfacePresentInQuery = false;
	private boolean snmpInterfacePresentInFilter = false;
	
	/**
	 * componentId values already placed in any section of the column picker; addIntoGroupedData
	 * uses it to avoid listing a component twice.
	 */
	private List<String> allComponentIds = new ArrayList<String>();
	
	/**
	 * Operators accepted as written in a filter clause after lower-casing and collapsing spaces;
	 * "contains" and "notcontains" are mapped to LIKE separately.
	 */
	private static final Set<String> COMPARISON_OPERATORS = new HashSet<String>(Arrays.asList("=", "!=", "<>", "<", ">", "<=", ">=", "like", "not like"));
	
	/**
	 * Filter combination text: only digits, spaces, brackets and AND/OR connectives, e.g. "1 AND
	 * (2 OR 3)". addFilters rejects anything else before splicing it into the WHERE clause.
	 */
	private static final Pattern FILTERS_PATTERN_FORMAT = Pattern.compile("[\\s()0-9]*((AND|OR)[\\s()0-9]*)*");
	
	/**
	 * Interface monitor name to translation key. The names double as selectable column values
	 * under component 1000 and as prefixes of result columns such as "Interface Rx Traffic_AVG".
	 */
	protected static Map <String , String> interfaceMonitorsNamevsDisplayName = new HashMap<String , String>(); 
	/**
	 * Availability column name to label or translation key. While rows are read, a monitor column
	 * whose upper-cased name is a key here is shown as a readable duration.
	 */
	public static Map <String , String> allAvailabilityMonitorsNamevsDisplayName = new HashMap<String , String>();
	
	static{
		
		interfaceMonitorsNamevsDisplayName.put("Interface Rx Traffic","opmanager.advancedreports.InterfaceRxTraffic");
		interfaceMonitorsNamevsDisplayName.put("Interface Tx Traffic", "opmanager.advancedreports.InterfaceTxTraffic");
		interfaceMonitorsNamevsDisplayName.put("Interface Rx Errors", "opmanager.advancedreports.InterfaceRxErrors");
		interfaceMonitorsNamevsDisplayName.put("Interface Tx Errors","opmanager.advancedreports.InterfaceTxErrors");
		interfaceMonitorsNamevsDisplayName.put("Interface Rx Discards", "opmanager.advancedreports.InterfaceRxDiscards");
		interfaceMonitorsNamevsDisplayName.put("Interface Tx Discards", "opmanager.advancedreports.InterfaceTxDiscards");
		interfaceMonitorsNamevsDisplayName.put("Interface Rx Utilization", "opmanager.advancedreports.InterfaceRxUtilization");
		interfaceMonitorsNamevsDisplayName.put("Interface Tx Utilization", "opmanager.advancedreports.InterfaceTxUtilization");
		interfaceMonitorsNamevsDisplayName.put("Total Utilization", "webclient.ataglance.totalutil");
		interfaceMonitorsNamevsDisplayName.put("Total Traffic", "opmanager.advancedreports.TotalTraffic");
		
		allAvailabilityMonitorsNamevsDisplayName.put("ELEMENTDOWN", "Down time"); 
		allAvailabilityMonitorsNamevsDisplayName.put("DEPENDENTUNAVAILABLE", "Dependent Down Time");
		allAvailabilityMonitorsNamevsDisplayName.put("ONHOLD","On Hold time" );
		allAvailabilityMonitorsNamevsDisplayName.put("ONMAINTENANCE","Maintenance Time"); 
		allAvailabilityMonitorsNamevsDisplayName.put("PARENTDOWN","Parent Down Time");
		allAvailabilityMonitorsNamevsDisplayName.put("NOTMONITORED","Not Monitored Time");
		allAvailabilityMonitorsNamevsDisplayName.put("UPTIME", "Up time");
		allAvailabilityMonitorsNamevsDisplayName.put("Availability", "webclient.availreport.chartlabel.availability");
	}
	
	/**
	 * This method is to fetch Modules (Devices, Interfaces, Services...etc) data from Datastore and send to front end  
	 * @return : List of All Modules 
	 */
	public List getModuleData(){
		// Returns one {ID, displayName} map per module, with the display name translated.
		List modules =new ArrayList();
		Map<Integer,Module> modulesData = dataStore.getModulesData();
		for(Integer id:modulesData.keySet()){
			// On the central server in distributed console mode the service and URL modules are
			// left out.
			if(NmsUtil.isOPMCentral && OpManagerServerUtil.distributed_Console && (id == AdvReportsConstants.SERVICE_MODULE_ID || id == AdvReportsConstants.URL_MODULE_ID)) {
				continue; //disables service monitors, url monitors in distributed mode
			}
			Map moduleIdVsName=new HashMap();
			moduleIdVsName.put("ID",id);
			moduleIdVsName.put("displayName",NmsUtil.GetString(modulesData.get(id).displayName));
			modules.add(moduleIdVsName);
		}
		return modules;
	}
	
	public boolean isPreviewReport() {
		return isPreviewReport;
	}

	public void setIsPreviewReport(boolean isPreviewReport) {
		this.isPreviewReport = isPreviewReport;
	}
	
	public Map getModuleData(String id){
		return getModuleData(id, null, null);
	}
	
	public Map getModuleData(String id,  Map selectedComponentDataForEdit ){

		return getModuleData(id, selectedComponentDataForEdit, null);
	}
	
	/**
	 * This method is to fetch moduleData (Columnsfilters) from DataStore. This includes columns with which we need to display data in front end and filters.
	 * @param id : The moduleId
	 * @param selectedComponentDataForEdit : The Map containing (TableId, SelectedColumns List). For every moduleId, we need to check whether user has selected some of the columns 
	 * for that Particular Module in previous saved configuration. If so, we will select such columns again in the front end.  
	 * @return : The moduleData 
	 */
	public Map getModuleData(String id,  Map selectedComponentDataForEdit , Module moduleDataForEdit){

		List filtersData = new ArrayList();

		// groupedData maps a section index ("1" general, "2" performance) to {groupHeader,
		// groups}; idVsData maps each componentType to its column entries; filtersData holds one
		// entry per filterable column.
		Map moduleInformation =new HashMap(); //moduleInformation
		Map idVsData =new HashMap(); //IDVSDATA
		List avaiableColumnsListForCommonData =new ArrayList(); // This will be having all General Information columns list

		//group index vs grouped component data
		Map groupedData = new HashMap();

		// Component ids 1000 and 1001 below are pseudo-components for performance and availability
		// monitors; they are built here and put only into moduleDataForEdit, not read from the
		// data store.
		Module moduleData = dataStore.getModuleData(Integer.parseInt(id));

		//Including customFields. if moduleData id is other than 1(devices), 2(interfaces), we need not include custom fields.
		//Currently we have custom fields for Devices and Interfaces Only.
		if(moduleData.id == 1 || moduleData.id == 2 ){
			// Adds component 200 with the assigned custom fields to moduleData before its
			// components are walked, so the fields appear as columns and filters.
			populateCustomFieldsData(moduleData.id, moduleData);
		}

		//fetching all the components(tables, queries) for the given moduleId's
		Map<Integer,Component> componentObjects = moduleData.componentData;
		boolean isGeneralPropertiesNeeded = false;
		for (Integer componentId : componentObjects.keySet()) {

			List selectedCols = new ArrayList();
			// Columns saved for this component in an edited report are marked isSelected below.
			if(selectedComponentDataForEdit != null && selectedComponentDataForEdit.containsKey(componentId)){
				selectedCols = (List) selectedComponentDataForEdit.get(componentId);
			}
			Component componentObject = componentObjects.get(componentId);
			String componentType = componentObject.componentType;
			// Custom-patch components are skipped unless the IGNORE_ADVREP_LIMIT parameter is
			// "true", and central-only components are skipped when the server role is 0 or 2.
			if((componentObject.isCustomPatch && !"true".equals(NmsUtil.getParameter("IGNORE_ADVREP_LIMIT"))) 
					|| ((NmsUtil.getServerRole() == 0 || NmsUtil.getServerRole() == 2) && componentObject.onlyCentral)) {
				continue; //filter out custompatch and cloud exclusive components
			}

			//adding the componentType (HTTP Information for Service, Url Monitor, Device details for Interface...etc) to the categories to display in front end  
			if(!componentType.equals("ALL")){
				addColsToSelectBasedOnParentComp(componentObject, groupedData, moduleData);
			}

			//It will have columns information (displayName, columnName, componentId, componentType) into a list which will be having all the columns information for that particular componentType 
			List availableColumnsList =new ArrayList();

			for (String columnName : componentObject.inventoryData.keySet()) {
				InventoryProperties inventoryProperties = componentObject.inventoryData.get(columnName);
				boolean isSelected = false;
				if(selectedCols.contains(columnName)){
					isSelected = true;
				}
				//componentType can be ALL also
				if(!componentType.equals("ALL")){
					Map componentData = new HashMap();
					componentData.put("componentType", NmsUtil.GetString(componentObject.componentTypeTranslationKey)); 
					componentData.put("componentId", componentObject.componentType);
					addColumnsDataMapToList(availableColumnsList, inventoryProperties.displayName, columnName, componentId, componentObject.componentType, isSelected);
					// Columns flagged ignoreFilter can still be selected but are not offered as
					// filters.
					if(!inventoryProperties.ignoreFilter){
						filtersData.add(getFiltersMap(componentId, componentObject.componentType, columnName, inventoryProperties.displayName, inventoryProperties));
					}
				}
				else{
					isGeneralPropertiesNeeded = true;
					addColumnsDataMapToList(avaiableColumnsListForCommonData, inventoryProperties.displayName, columnName, componentId, "Common_Information", isSelected);
					if(!inventoryProperties.ignoreFilter){
						filtersData.add(getFiltersMap(componentId, "Common_Information", columnName, inventoryProperties.displayName, inventoryProperties));
					}
				}
			}
			// Several components can share a componentType; their column lists are merged under
			// that one key.
			if(idVsData.containsKey(componentObject.componentType)){
				List colsList = (List) idVsData.get(componentObject.componentType);
				colsList.addAll(availableColumnsList);
			}else{
				idVsData.put(componentObject.componentType, availableColumnsList);
			} 
		}
		// The General entry for Common_Information is added only when some "ALL" component exists,
		// while the list itself is always put into idVsData, possibly empty.
		if(isGeneralPropertiesNeeded) {
			Map commonInformation = new HashMap();
			commonInformation.put("componentType", NmsUtil.GetString("webclient.admin.url.genurl"));
			commonInformation.put("componentId", "Common_Information");
			addIntoGroupedData("1", NmsUtil.GetString("General"), commonInformation, groupedData);
		}
		idVsData.put("Common_Information", avaiableColumnsListForCommonData);
		
		// Module 1 reads its performance and availability monitors from the database through
		// setPerfData, module 2 uses the fixed interface monitor names, and modules 3 and 4 get
		// only the availability columns plus ResponseTime.
		if(moduleData.id == 1){
			
			if(!NmsUtil.isOPMCentral || !OpManagerServerUtil.distributed_Console) { //not applicable in distributed mode
				setPerfData(idVsData, groupedData, selectedComponentDataForEdit, moduleDataForEdit, moduleData, avaiableColumnsListForCommonData);
			}
			
			// The edit copy receives every data-store component so selected columns can be
			// resolved by component id.
			if(moduleDataForEdit != null){
				moduleDataForEdit.componentData.putAll(moduleData.componentData);
			}
		}
		else if(moduleData.id == 2){
			
			if(!NmsUtil.isOPMCentral || !OpManagerServerUtil.distributed_Console) { //not applicable in distributed mode
				
				Component availibilityComponent = new Component();
				
				// Selected names from both pseudo-components are merged into one list; when 1000
				// is present the 1001 entries are appended to the list object held in the caller's
				// map.
				List selectedCols = new ArrayList();
				if(selectedComponentDataForEdit != null){
					if(selectedComponentDataForEdit.containsKey(1000)){
						selectedCols = (List) selectedComponentDataForEdit.get(1000);
					}
					if(selectedComponentDataForEdit.containsKey(1001)){
						selectedCols.addAll((List) selectedComponentDataForEdit.get(1001));
					}
				}
				
				
				// Registers the interface monitors as one entry in performance section "2".
				Map monitorsList = new HashMap();
				monitorsList.put("isPerformanceData", true);
				monitorsList.put("componentType", NmsUtil.GetString("webclient.map.perfmonitor.subheading"));
				monitorsList.put("componentId", "Performance_Data");
				addIntoGroupedData("2",NmsUtil.GetString("webclient.map.perfmonitor.subheading"), monitorsList, groupedData);
				
				List monitorsData = new ArrayList();
				Component perfDataComponent = new Component();
				
				// Every interface monitor is listed under table id 1000; its label is a
				// translation key, which addColumnsDataMapToList translates.
				for(String monitorName : interfaceMonitorsNamevsDisplayName.keySet()){
					if(selectedCols.contains(monitorName)){
						addColumnsDataMapToList(monitorsData, interfaceMonitorsNamevsDisplayName.get(monitorName), monitorName, 1000, "Performance_Data", true);
					}
					else{
						addColumnsDataMapToList(monitorsData, interfaceMonitorsNamevsDisplayName.get(monitorName), monitorName, 1000, "Performance_Data", false);
					}
				}
				
				List availMonitorsData = new ArrayList();
				for(String monitorName : allAvailabilityMonitorsNamevsDisplayName.keySet()) {
					if(selectedCols.contains(monitorName)){
						addColumnsDataMapToList(availMonitorsData, allAvailabilityMonitorsNamevsDisplayName.get(monitorName), monitorName, 1001, "Availability Monitors", true);
					}
					else{
						addColumnsDataMapToList(availMonitorsData, allAvailabilityMonitorsNamevsDisplayName.get(monitorName), monitorName, 1001, "Availability Monitors", false);
					}
				}
				idVsData.put("Availability Monitors", availMonitorsData);
				
				Map commonInformation = new HashMap();
				commonInformation.put("componentType", NmsUtil.GetString("Availability Monitors"));
				commonInformation.put("componentId", "Availability Monitors");
				addIntoGroupedData("1", NmsUtil.GetString("General"), commonInformation, groupedData);
				
				idVsData.put("Performance_Data", monitorsData);
				
				// For edits, each monitor is also stored as a column of pseudo-components 1000 and
				// 1001, so initHeader and generateReport can find its display name.
				if(moduleDataForEdit != null){
					
					for(Object monitorName : interfaceMonitorsNamevsDisplayName.keySet()){
						addIntoComponentForEdit(perfDataComponent, NmsUtil.GetString(interfaceMonitorsNamevsDisplayName.get(monitorName)), monitorName.toString());
					}
					for(String monitorName : allAvailabilityMonitorsNamevsDisplayName.keySet()){
						addIntoComponentForEdit(availibilityComponent, NmsUtil.GetString(allAvailabilityMonitorsNamevsDisplayName.get(monitorName)), monitorName);
					}
					moduleDataForEdit.componentData.put(1000, perfDataComponent);
					moduleDataForEdit.componentData.put(1001, availibilityComponent);
				}
				
			}
			if(moduleDataForEdit != null){
				moduleDataForEdit.componentData.putAll(moduleData.componentData);
			}

		}
		else if(moduleData.id == 3 || moduleData.id == 4){
			List selectedCols = new ArrayList();
			if(selectedComponentDataForEdit != null){
				if(selectedComponentDataForEdit.containsKey(1001)){
					selectedCols = (List) selectedComponentDataForEdit.get(1001);
				}
			}
			 
			Map monitorsList = new HashMap();
			monitorsList.put("isPerformanceData", true);
			monitorsList.put("componentType", NmsUtil.GetString("Availability Monitors"));
			monitorsList.put("componentId", "Availability Monitors");
			addIntoGroupedData("1", NmsUtil.GetString("General"), monitorsList, groupedData);
			
			List monitorsData = new ArrayList();
			Component perfDataComponent = new Component();
			boolean isSelected = false; 
			for(String monitorName : allAvailabilityMonitorsNamevsDisplayName.keySet()){
				if(selectedCols.contains(monitorName)){
					addColumnsDataMapToList(monitorsData, NmsUtil.GetString(allAvailabilityMonitorsNamevsDisplayName.get(monitorName)), monitorName, 1001, "Availability Monitors", true);
				}
				else{
					addColumnsDataMapToList(monitorsData, NmsUtil.GetString(allAvailabilityMonitorsNamevsDisplayName.get(monitorName)), monitorName, 1001, "Availability Monitors", false);
				}
			}
			if(selectedCols.contains("ResponseTime")) {
				isSelected = true;
			}
			addColumnsDataMapToList(monitorsData, "webclient.devices.details.responsetime", "ResponseTime", 1001, "Availability Monitors", isSelected);
			idVsData.put("Availability Monitors", monitorsData);
			
			if(moduleDataForEdit != null){
				for(String monitorName : allAvailabilityMonitorsNamevsDisplayName.keySet()){
					addIntoComponentForEdit(perfDataComponent, NmsUtil.GetString(allAvailabilityMonitorsNamevsDisplayName.get(monitorName)), monitorName);
				}
				addIntoComponentForEdit(perfDataComponent, "webclient.devices.details.responsetime", "ResponseTime");
				moduleDataForEdit.componentData.put(1001, perfDataComponent);
				moduleDataForEdit.componentData.putAll(moduleData.componentData);
			}
			
			
		}
		else{
			if(moduleDataForEdit != null){
				moduleDataForEdit.componentData.putAll(moduleData.componentData);
			}
		}
		moduleInformation.put("columnsToSelect", groupedData);
		moduleInformation.put("Filters", filtersData);
		moduleInformation.put("idVsData", idVsData);
		
		// Cap on selectable performance monitors: 5 by default, ADV_PERF_COUNT when it parses,
		// never above 10; e.g. "12" gives 10 and "abc" is logged and leaves 5.
		int maxPerfMonitors = 5;
		String maxPerfCount = NmsUtil.getParameter("ADV_PERF_COUNT");
		if(maxPerfCount != null) {
			try {
				maxPerfMonitors = Integer.parseInt(maxPerfCount);
				if(maxPerfMonitors > 10) {
					maxPerfMonitors = 10;
				}
			} catch(Exception e) {
				OpManagerLogger.printErr(4, "Exception in parsing maximum perf monitor count", e);
			}
		}

		moduleInformation.put("maxPerfCount", maxPerfMonitors); 	//limiting maximum performance monitors that can be selected
		return moduleInformation;
	}

	/**
	 * Builds a minimal column entry with only display and column names, enough for later
	 * display-name lookups.
	 */
	private void addIntoComponentForEdit(Component component,
			String displayName, String columnName) {
		InventoryProperties inventoryProperties = new InventoryProperties();
		inventoryProperties.displayName = displayName;
		inventoryProperties.columnName = columnName;
		component.inventoryData.put(inventoryProperties.columnName, inventoryProperties);
		
	}

	/**
	 * Describes one filterable column for the front end; when the column has a value list, each
	 * value is offered with its translated label, as for a status dropdown.
	 */
	private Map getFiltersMap(Integer componentId, String componentGroupId,
			String columnName, String columnDisplayName, InventoryProperties inventoryProperties) {
		Map filter = new HashMap();
		filter.put("componentId", componentId);
		filter.put("componentGroupId", componentGroupId);
		filter.put("columnName", columnName);
		filter.put("columnDisplayName", NmsUtil.GetString(columnDisplayName));
		filter.put("columnType", inventoryProperties.columnType);
		
		List filterValuesList  = new ArrayList();
		//List of values for properties,status ..etc (like filters dropdown)
		if(!inventoryProperties.filterValues.isEmpty()){
			for(Object value:inventoryProperties.filterValues.keySet()){
				Map filterValuesMap = new HashMap();
				filterValuesMap.put("value",value);
				filterValuesMap.put("displayName",NmsUtil.GetString(inventoryProperties.filterValues.get(value).toString()));
				filterValuesList.add(filterValuesMap);
			}
			filter.put("filterValues",filterValuesList);
		}
		return filter;
	}

	/**
	 * Lists device performance monitors grouped by protocol, and the availability columns, writing
	 * them into idVsData and groupedData. Errors are logged and whatever was added before them
	 * stays.
	 */
	private void setPerfData(Map idVsData, Map groupedData, Map selectedComponentDataForEdit, Module moduleDataForEdit, Module moduleData, List avaiableColumnsListForCommonData) {
		
		List selectedCols = new ArrayList();
		if(selectedComponentDataForEdit != null){
			if(selectedComponentDataForEdit.containsKey(1000)){
				selectedCols = (List) selectedComponentDataForEdit.get(1000);
			}
			if(selectedComponentDataForEdit.containsKey(1001)){
				selectedCols.addAll((List) selectedComponentDataForEdit.get(1001));
			}
		}
		
		ResultSet rs = null;
		// The statement picks each distinct polled policy with its display name, a protocol label
		// and the y-axis text, leaving out SCRIPT monitors and a fixed list of names.
		String dbType = PureServerUtils.getDatabaseName();
		APIDBUtil util = APIDBUtil.getInstance();
		String query;
		if(dbType.equals("MSSQL")) {
			query = "select DISTINCT(POLICYNAME),DISPLAYNAME,CASE WHEN PROTOCOL='VIWebService' THEN 'VMWare' WHEN  PROTOCOL ='VIWMI' THEN 'HyperV' WHEN  PROTOCOL ='XenService' THEN 'Xen' ELSE PROTOCOL END, YAXISTEXT from GRAPHTOPOLLMAP INNER JOIN PolledData ON GRAPHTOPOLLMAP.POLLID=PolledData.ID LEFT JOIN ADGRAPHS ON ADGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID LEFT JOIN XCHGMONITORS ON XCHGMONITORS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID LEFT JOIN MSSQLGRAPHS ON MSSQLGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID inner join GRAPHDETAILS  on PolledData.POLICYNAME=GRAPHDETAILS.GRAPHNAME inner join  GRAPHTYPE on GRAPHDETAILS.GRAPHTYPEID=GRAPHTYPE.GRAPHTYPEID where PROTOCOL!='SCRIPT' and NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') ORDER BY DISPLAYNAME";
		} else {
			query = "select DISTINCT(POLICYNAME),DISPLAYNAME, CASE WHEN PROTOCOL='VIWebService' THEN 'VMWare' WHEN  PROTOCOL ='VIWMI' THEN 'HyperV' WHEN  PROTOCOL ='XenService' THEN 'Xen' ELSE PROTOCOL END, YAXISTEXT from GRAPHTOPOLLMAP INNER JOIN PolledData ON GRAPHTOPOLLMAP.POLLID=PolledData.ID LEFT JOIN ADGRAPHS ON ADGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID LEFT JOIN XCHGMONITORS ON XCHGMONITORS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID LEFT JOIN MSSQLGRAPHS ON MSSQLGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID inner join GRAPHDETAILS  on PolledData.POLICYNAME=GRAPHDETAILS.GRAPHNAME inner join  GRAPHTYPE on GRAPHDETAILS.GRAPHTYPEID=GRAPHTYPE.GRAPHTYPEID where PROTOCOL!='SCRIPT' and NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') ORDER BY DISPLAYNAME";
		} 
		try {
			rs = util.getResultSet(query);
			List monitorsData = new ArrayList();
			Map groupMap = new HashMap();
			
			//A new component object to get all the monitors used in Edit Report API Call.
			Component perfDataComponent = new Component();
			Component availibilityComponent = new Component();
			availibilityComponent.id = 1001;
			perfDataComponent.id = 1000;
			
			while (rs.next()) {
				Map componentData = new HashMap();
				Map monitorNamevsPolicyName = new HashMap();
				String policyName =  rs.getString(1);
				// Label is "<translated graph name> - <translated y-axis text>".
				String displayName =  NmsUtil.GetString(rs.getString(2)) + " - " + NmsUtil.GetString(rs.getString(4));
				String protocol =  rs.getString(3);
				// Protocols listed in storageMonitoringProtocols are shown under one "Storage
				// Monitoring" section.
				if(AdvReportsConstants.storageMonitoringProtocols.contains(protocol)) {
					protocol = "Storage Monitoring";
				}
				
				if(moduleDataForEdit != null){
					addIntoComponentForEdit(perfDataComponent, displayName, policyName);
				}
				componentData.put("isPerformanceData",true);
				componentData.put("componentType", protocol);
				componentData.put("componentId", protocol);
				// Each protocol becomes one entry in section "2" the first time it appears; its
				// monitors are appended to idVsData under the same protocol key.
				if(!groupMap.containsKey(protocol)){
					addIntoGroupedData("2",NmsUtil.GetString("webclient.map.perfmonitor.subheading"), componentData, groupedData);  
					groupMap.put(protocol, "added");
				}
				monitorNamevsPolicyName.put("displayName", NmsUtil.GetString(displayName));
				monitorNamevsPolicyName.put("value", policyName);
				monitorNamevsPolicyName.put("tableId", 1000);
				monitorNamevsPolicyName.put("parentId", protocol);

				if(selectedCols.contains(policyName)){
					monitorNamevsPolicyName.put("isSelected", true);
				}
				else{
					monitorNamevsPolicyName.put("isSelected", false);
				}
				if(idVsData.containsKey(protocol)){
					((List)idVsData.get(protocol)).add(monitorNamevsPolicyName); 
				}else{
					List components = new ArrayList();
					components.add(monitorNamevsPolicyName); 
					idVsData.put(protocol, components);
				}
			} 
			
			// Device availability columns: the fixed availability names plus Packet_Loss and
			// ResponseTime, all under pseudo-component 1001.
			for(String monitorName : allAvailabilityMonitorsNamevsDisplayName.keySet()){			// monitors assocaited with Availability Monitors -> UpTime, dowtime ..etc
				if(selectedCols.contains(monitorName)){
					addColumnsDataMapToList(monitorsData, allAvailabilityMonitorsNamevsDisplayName.get(monitorName), monitorName, 1001, "Availability Monitors", true);
				}
				else{
					addColumnsDataMapToList(monitorsData, allAvailabilityMonitorsNamevsDisplayName.get(monitorName), monitorName, 1001, "Availability Monitors", false);
				}
			}
			boolean isSelected = false;
			if(selectedCols.contains("Packet_Loss")) {
				isSelected = true;
			}
			addColumnsDataMapToList(monitorsData, NmsUtil.GetString("PacketLoss") + " - " + NmsUtil.GetString("Percentage"), "Packet_Loss", 1001, "Availability Monitors", isSelected);
			isSelected = false;
			if(selectedCols.contains("ResponseTime")) {
				isSelected = true;
			}
			addColumnsDataMapToList(monitorsData, NmsUtil.GetString("ResponseTime") + " - " + NmsUtil.GetString("MilliSeconds"), "ResponseTime", 1001, "Availability Monitors", isSelected);
			idVsData.put("Availability Monitors", monitorsData);
			
			Map commonInformation = new HashMap();
			commonInformation.put("componentType", NmsUtil.GetString("Availability Monitors"));
			commonInformation.put("componentId", "Availability Monitors");
			addIntoGroupedData("1", NmsUtil.GetString("General"), commonInformation, groupedData);
			
			if(moduleDataForEdit != null){
				for(String monitorName : allAvailabilityMonitorsNamevsDisplayName.keySet()){
					addIntoComponentForEdit(availibilityComponent, NmsUtil.GetString(allAvailabilityMonitorsNamevsDisplayName.get(monitorName)), monitorName);
				}
				addIntoComponentForEdit(availibilityComponent, NmsUtil.GetString("PacketLoss") + " - " + NmsUtil.GetString("Percentage"), "Packet_Loss");
				addIntoComponentForEdit(availibilityComponent,NmsUtil.GetString("ResponseTime") + " - " + NmsUtil.GetString("MilliSeconds") ,"ResponseTime");
	
				moduleDataForEdit.componentData.put(1000, perfDataComponent);
				moduleDataForEdit.componentData.put(1001, availibilityComponent);
			}
			
		} catch (Exception e) {
			OpManagerLogger.printLog(2,"Exception occured while fetching associated monitors list for devices, Error Message :  "+e.getMessage());
			e.printStackTrace();
		}finally{
			if(rs != null){
				try{
					rs.close();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Adds componentData to section key of groupedData, creating the section with its header on
	 * first use. The duplicate check by componentId runs only when the section already exists; the
	 * id is recorded either way.
	 */
	private void addIntoGroupedData(String key, String groupHeader,
			Map componentData, Map groupedData) {
		if(groupedData.containsKey(key)){
			if(allComponentIds.contains(componentData.get("componentId").toString())) {
				return;
			}
			((List)((Map)groupedData.get(key)).get("groups")).add(componentData);
			allComponentIds.add(componentData.get("componentId").toString());
		}else{
			Map groupData = new HashMap();
			groupData.put("groupHeader", groupHeader);
			List groups = new ArrayList();
			groups.add(componentData);
			groupData.put("groups", groups);
			groupedData.put(key, groupData);
			allComponentIds.add(componentData.get("componentId").toString());
		}
	}

	/**
	 * This method is to create HashMap for (displayName, value, tableId, parentId, isSelected) and add into List 
	 * @param list : the list the column data map is added to
	 */

	private void addColumnsDataMapToList(List list, String key, String value,
			Integer id, String parentId, Boolean isSelected) {
		// The key is translated here, so callers may pass either a translation key or an already
		// translated label.
		Map map = new HashMap();
		map.put("displayName", NmsUtil.GetString(key));
		map.put("value", value);
		map.put("tableId", id);
		map.put("parentId",parentId);
		map.put("isSelected", isSelected);
		list.add(map);
	}

	/**
	 * This method is to create HashMap for (componentType, componentId) and add it into the grouped data under its parent component group
	 * @param componentObject
	 * @param groupedData
	 * @param module
	 */
	private void addColsToSelectBasedOnParentComp(Component componentObject, Map groupedData, Module module) {
		Map componentData = new HashMap();
		componentData.put("componentType", NmsUtil.GetString(componentObject.componentTypeTranslationKey)); 
		componentData.put("componentId", componentObject.componentType);
		// Components whose parent name is in the module's parentComponentSequence go to that
		// section index and header; all others fall back to section "1" under General.
		String parentComponentName = componentObject.parentComponentName;
		String index = "1";
		String parentComponentKey = "General";
		if(module.parentComponentSequence.containsKey(parentComponentName)) {
			index = module.parentComponentSequence.get(parentComponentName).toString();
			parentComponentKey = module.parentComponentSequenceKey.get(parentComponentName).toString();
		}
		addIntoGroupedData(index, NmsUtil.GetString(parentComponentKey), componentData, groupedData);
	} 

	/**
	 * This method is to create Custom Grid data for Advanced Reports
	 * @param cusParams : The CustomReportParams obj containg, moduleId, selectedColumns, criteria( Time period, Filter details), groupBy and headerSequence 
	 * @return : Map containing the report data
	 */
	public Map generateReport(CustomReportParams cusParams, String userName, AdvancedReportExportHelper helper) throws Exception {
		String groupBy = null, criteria = null;
		// moduleId, selectedColumns and headerSequence must be present in advancedReportsData;
		// groupBy and criteria may be absent and are then passed as null.
		if(cusParams.advancedReportsData.get("groupBy") != null) {
			groupBy=cusParams.advancedReportsData.get("groupBy").toString();
		}
		if(cusParams.advancedReportsData.get("criteria") != null) {
        	criteria=cusParams.advancedReportsData.get("criteria").toString();
		}
		return generateReport(cusParams.advancedReportsData.get("moduleId").toString(),cusParams.advancedReportsData.get("selectedColumns").toString(),criteria,
				groupBy, userName, cusParams.advancedReportsData.get("headerSequence").toString(), helper);
	}

	/**
	 * This method is to create Custom Grid data for Advanced Reports
	 * @param moduleId
	 * @param selectedColumns
	 * @param criteria
	 * @param groupBy
	 * @return
	 */
	public Map generateReport(String moduleId, String selectedColumns, String criteria, String groupBy, String userName, String headerSequence, AdvancedReportExportHelper helper) throws Exception {
		// A helper means export or schedule mode: rows are streamed to it and null is returned;
		// without one the assembled map is returned.
		boolean isScheduleReport = false;
		if(helper != null){
			isScheduleReport = helper.rllo.isSchedule();
		}
		String timePeriod = null;
		String timeWindow = null;
		Boolean isPerfNeeded = false;
		// selectedColumns maps component id to selected column names, e.g.
		// {"1":["DISPLAYNAME"],"1001":["ResponseTime"]}.
		JSONObject data = new JSONObject(selectedColumns);
		List inventoryList = new ArrayList();
		ReportParams params = new ReportParams();
		Map reportData = new HashMap();
		List perfMonitorsList = new ArrayList();
		List availMonitorsList = new ArrayList();
		if(criteria != null && !criteria.trim().isEmpty()) {
			filters = new JSONObject(criteria);
		}
		// A time range is built when monitor columns (1000 or 1001) are selected and criteria
		// exist, or always for module 5, whose rows are limited by MODTIME.
		if(((data.has("1000") || data.has("1001")) && filters != null) || moduleId.equals("5")) {
			params.parameterMap = new HashMap();
			// Monitor selections are taken out of data so generateInventoryQuery sees only real
			// components.
			if(data.has("1000") && !moduleId.equals("5")) {
				perfMonitorsList = APIUtil.getInstance().JSONArrayToList((JSONArray)data.get("1000"));
				data.remove("1000");
			}
			if(data.has("1001") && !moduleId.equals("5")) {
				availMonitorsList = APIUtil.getInstance().JSONArrayToList((JSONArray)data.get("1001"));
				data.remove("1001");
			}
			int maxPerfMonitors = 5;
			String maxPerfCount = NmsUtil.getParameter("ADV_PERF_COUNT");
			if(maxPerfCount != null) {
				try {
					maxPerfMonitors = Integer.parseInt(maxPerfCount);
					if(maxPerfMonitors > 10) {
						maxPerfMonitors = 10;
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			// Too many performance monitors stops the report with an error map before any query is
			// built.
			if(!moduleId.equals("5") && perfMonitorsList.size() > maxPerfMonitors) {
				OpManagerLogger.printLog(1, "Monitors Count should not excced the limit : " + maxPerfMonitors);
				Map toRet = new HashMap();
				toRet.put("error", "Monitors Count should not excced 5");
				return toRet;
			}
			isPerfNeeded = true;
			if(filters.has("timePeriod")) {
				timePeriod = filters.get("timePeriod").toString();
			}
			if(filters.has("timeWindow")) {
				timeWindow = filters.get("timeWindow").toString();
			}
			if(filters.has("businessRuleID")){
				params.parameterMap.put("isBusinessHour", "true");
				params.businessRuleID=filters.get("businessRuleID").toString();
			}
			if(filters.has("excludedDays")){
				params.parameterMap.put("excludedDays", filters.get("excludedDays"));
			}
			// params.time must exist before start and end times are set; initializeRange runs only
			// after both are known.
			params.initializeTimeObject();
			params.parameterMap.put("inventoryData",true);
			// A "custom" period combines startDate/startHour and endDate/endHour from the
			// criteria; any other value is resolved to StartTime/EndTime by ReportUtil.getDates.
			if("custom".equals(timePeriod)) {
				Date dt1 = ReportUtil.getInstance().parseAndSetDateWithHour(new Date(), filters.get("startDate").toString(), filters.get("startHour").toString());
				Date dt2 = ReportUtil.getInstance().parseAndSetDateWithHour(new Date(), filters.get("endDate").toString(), filters.get("endHour").toString());
				params.time.startTime = dt1.getTime();
				params.time.endTime = dt2.getTime();
			} else {
				Map timeMap = ReportUtil.getInstance().getDates(timePeriod);
				params.time.startTime = new Long(timeMap.get("StartTime").toString());
				params.time.endTime = new Long(timeMap.get("EndTime").toString());
			}
			params.initializeRange();               
			// A window like "9-17" limits data to hours 9 through 17; empty and "0-24" mean the
			// whole day. The first parse only logs a bad start hour; the assignment below then
			// throws on it.
			if(timeWindow != null && !timeWindow.equals("") && !timeWindow.equals("0-24")){
				try {
					Integer.parseInt(timeWindow.substring(0, timeWindow.indexOf("-")));
				} catch (Exception ex){
					ex.printStackTrace();
				}
				params.time.timeWindow = true; //has to be set
				params.time.startHour = Integer.parseInt(timeWindow.substring(0, timeWindow.indexOf("-")));
				params.time.endHour = Integer.parseInt(timeWindow.substring(timeWindow.indexOf("-") + 1));
			}
		}
		// Building the query fills filtersMap, group-by state and customFunctions, which the
		// header, binding and row code below depend on.
		StringBuffer inventoryDataQuery = generateInventoryQuery(moduleId,data,filters,groupBy, userName, params, isScheduleReport);
		// In count-only mode the select list becomes a single count before validation.
		inventoryDataQuery = getCountForQueryForPagination(inventoryDataQuery);
		OpManagerLogger.printLog(1, "Devices Advanced Report Inventory Query is \n"+ inventoryDataQuery );
		try {
			// The query must start with "select ", pass APIDBUtil.isValidQuery and be read-only by
			// FilterReadOnlyQueries (checked without a trailing semicolon); otherwise, or if a
			// check throws, an error map is returned and nothing runs.
			String qry = inventoryDataQuery.toString().trim().toLowerCase();
			if(!qry.startsWith("select ") || !APIDBUtil.getInstance().isValidQuery(qry) || 
					!FilterReadOnlyQueries.isReadOnly(qry.endsWith(";") ? qry.substring(0, (qry.length() - 1)) : qry)) {
				OpManagerLogger.printLog(1, "query has sql injection");
				Map errorMap = new HashMap();
				errorMap.put("error", "SQL Injection exists in this query");
				return errorMap;
			}
		}
		catch (Exception e) {
			OpManagerLogger.printErr(1, "Exception occured while validation Advanced Reports Query for SQL Injection, Message : "+e.getMessage(),e);
			Map errorMap = new HashMap();
			errorMap.put("error", "SQL Injection exists in this query");
			return errorMap;
		}
		List<String> headerList = new ArrayList<>();
		List<String> orderByList =  new ArrayList<>();
		Map<String, String> monitorColumnHeaders = new HashMap<>();
		int unionQueryCount = 1;
		if(!getOnlyModelData && isPerfNeeded) {
			AdvancedReportQueryHelper arqh = new AdvancedReportQueryHelper();
			arqh.params = params;
			arqh.inventoryQueryCriteria = inventoryDataQuery.toString();
			// The performance helper gets the inventory query cut to "SELECT ManagedObject.MOID
			// FROM ..." without ORDER BY, as the set of objects to fetch monitor data for.
			arqh.inventoryQueryCriteria = arqh.inventoryQueryCriteria.replace(arqh.inventoryQueryCriteria
					.substring(0,arqh.inventoryQueryCriteria.indexOf("FROM")), "SELECT ManagedObject.MOID ");
			if(arqh.inventoryQueryCriteria.contains("ORDER BY")) {
			 arqh.inventoryQueryCriteria = arqh.inventoryQueryCriteria.substring(0,arqh.inventoryQueryCriteria.indexOf("ORDER BY"));
			}
			if(!"5".equals(moduleId)) {
				// The inventory query's select aliases become headerList and its ORDER BY entries
				// orderByList; the query is then wrapped as derived table inventoryQuery and the
				// module builder adds monitor columns to both lists.
				arqh.getHeaderFromQuery(headerList, "inventoryQuery", inventoryDataQuery.toString(), "SELECT");
				inventoryDataQuery = new StringBuffer(arqh.getOrderByFromQuery(orderByList,"inventoryQuery",inventoryDataQuery.toString()));
				inventoryDataQuery = new StringBuffer("("+ inventoryDataQuery + ") as inventoryQuery ");
				switch(moduleId) {
				case "1" : arqh.getDeviceModuleQuery(inventoryDataQuery, headerList, orderByList, perfMonitorsList, availMonitorsList, monitorColumnHeaders);
				break;
				case "2" : params.isIntf = true;
				arqh.params = params;
				arqh.getInterfaceModuleQuery(inventoryDataQuery, headerList, orderByList, perfMonitorsList, availMonitorsList, monitorColumnHeaders);
				break;
				case "3" : arqh.getServiceAndUrlMonitorQuery(inventoryDataQuery, headerList, availMonitorsList, monitorColumnHeaders, "2");
				break;
				case "4" : arqh.getServiceAndUrlMonitorQuery(inventoryDataQuery, headerList, availMonitorsList, monitorColumnHeaders, "1");
				break;
				}
				// The outer select lists every header and drops the last ", ", so headerList must
				// not be empty here. A query still ending in "as inventoryQuery" is used directly;
				// otherwise the builder's result is wrapped in brackets.
				String headerStr = "";
				for(String key : headerList) {
					headerStr += key + ", ";
				}
				if(inventoryDataQuery.toString().trim().endsWith("as inventoryQuery")) {
					inventoryDataQuery = new StringBuffer("SELECT " + headerStr.substring(0, (headerStr.length() - 2 )) + " FROM " + inventoryDataQuery);
				} else {
					inventoryDataQuery = new StringBuffer("SELECT " + headerStr.substring(0, (headerStr.length() - 2 )) + " FROM (" + inventoryDataQuery + ")");
				}
			}
			// Number of times the filter placeholders appear in the final statement, used when
			// binding.
			unionQueryCount = arqh.unionQueryCount;
		}
		String orderByStr = "";
		for(String key : orderByList) {
			orderByStr += key + ", ";
		}
		// Interactive, non-count reports with no grouping and no order are sorted by the first
		// header or the base table's first base column, giving pages a stable order; SQL Server's
		// OFFSET ... FETCH is also only valid after ORDER BY.
		if(helper == null && !getOnlyModelData && orderByStr.isEmpty() && groupByCount == 0) {
			if(!headerList.isEmpty()) {
				orderByStr = headerList.get(0) + ", ";
			} else {
				orderByStr = module.basetable+"."+ module.baseColumns.get(0) + ", ";
			}
		}
		if(orderByStr.length() > 0) {
			inventoryDataQuery.append(" ORDER BY ");
			inventoryDataQuery.append(orderByStr.substring(0, (orderByStr.length() - 2 )));
		}
		inventoryDataQuery = addLimitToInventoryQuery(inventoryDataQuery);
		OpManagerLogger.printLog(1, "Advanced report query :::  " + inventoryDataQuery);
		PreparedStatement ps  = null;
		ResultSet rs = null;
		Connection conn =null;
		Map headerKeyVsTypeMap = null;
		// Headers are built after the query because they use groupByDisplayNames and
		// groupByIdVsColName, filled by getGroupByWithOrder.
		Map headerMap = initHeader(moduleId, headerSequence);
		if(helper!= null && "XLS".equals(helper.rllo.getViewAs())) {
			helper.setHeader(headers, groupByCount);
		}
		try {
			conn = RelationalAPI.getInstance().getConnection();
			Map groupDetails = new HashMap();
			if(helper != null) {  				
				// The PostgreSQL JDBC driver only fetches in batches of the fetch size when
				// auto-commit is off; the finally block commits and turns auto-commit back on.
				if(PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")) {
					conn.setAutoCommit(false);
				}
				// Export statements are forward-only and read-only, with the lazy-loading fetch
				// size and row cap.
				ps = conn.prepareStatement(inventoryDataQuery.toString(),ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				ps.setFetchSize(ReportLazyLoading.fetchsize);
				ps.setMaxRows(ReportLazyLoading.maxFetchRows);
			} else {
				ps = NmsUtil.relapi.getPreparedStatement(inventoryDataQuery.toString());

				/* In UI Preview, limit the number of records fetched. */
				
				if(isPreviewReport()) {
					ps.setMaxRows(1000);
				}
			}
			
			// Binds filter values in placeholder order, once per union part.
			setPreparedStatementValues(ps, unionQueryCount);
			rs = ps.executeQuery();
			int index = 0;
			int currIndex = 0;
			while (rs.next()) {
				if(getOnlyModelData) {
					// Count-only result: one row holding the record count; pages are counted at 50
					// rows, e.g. 120 records give 2 full pages plus 1, so 3.
					int records = rs.getInt(1);
					reportData.put("records", records);
					reportData.put("total", ((records%50) == 0 ) ? (records/50) : ((records/50) + 1) );
					break;
				}
				// On page 1 the type map is recreated for every row and filled from that row's
				// columns; on other pages it stays null and no types are returned.
				if(paginationProps != null && "1".equals(paginationProps.get("page"))) {
					headerKeyVsTypeMap = new HashMap<>();
				} else if(helper != null && "PDF".equals(helper.rllo.getViewAs()) && 
						index > 0 && (index % ReportLazyLoading.tempPDFMaxRowCount) == 0 ) {

					for (Object key : groupDetails.keySet()) { 
						Map dataMap = (Map)groupDetails.get(key);
						Map subGroupMap = (Map)dataMap.get("subGroup");
						addGroupByDataIntoInventoryList(inventoryList, dataMap);
						for(Object subGroup : subGroupMap.keySet()) {
							addGroupByDataIntoInventoryList(inventoryList, (Map)subGroupMap.get(subGroup));
						}
					} 
					reportData.put("headers", headers);
					reportData.put("groupByCount", groupByCount);
					reportData.put("groupHeader", headerMap.get("groupHeader"));
					reportData.put("totalColumns", headerMap.get("totalColumns"));
					int deviceNameIndex = (Integer) headerMap.getOrDefault("deviceNameIndex", -1);
					if(deviceNameIndex != -1) {
						reportData.put("deviceNameIndex", deviceNameIndex);
						reportData.put("moduleId", moduleId);
					}
					reportData.put("result", inventoryList);
					helper.writeRow(reportData);
					inventoryList = new ArrayList();
					groupDetails = new HashMap();
					currIndex = 0;
				}

				Map inventoryProperties = new LinkedHashMap();
				// Each row carries the object name under "moName", read from the module's
				// moNameColumn or from NAME.
				String moNameColumn = "NAME"; 
				if(module.moNameColumn != null && ! module.moNameColumn.trim().isEmpty()) {
					moNameColumn = module.moNameColumn;
				}
				String deviceName = rs.getString(moNameColumn);
				inventoryProperties.put("moName",deviceName);
				int groupCount = groupByCount;
				// Rows with the same first group value share one entry whose rowspan counts them
				// and whose startingIndex is the first such row in the current chunk; a null value
				// is grouped as "-". The counts describe contiguous blocks because the query is
				// ordered by the group columns.
				if(groupByCount != 0){
					Object firstColumnValue = rs.getObject(groupByDisplayNames.get(0).toString()) == null ? "-" : rs.getObject(groupByDisplayNames.get(0).toString());
					if(groupDetails.containsKey(firstColumnValue)) {
						Map dataMap = (Map) groupDetails.get(firstColumnValue);
						Integer rowspan = (Integer) dataMap.get("rowspan");
						rowspan = rowspan + 1 ;
						dataMap.put("rowspan", rowspan);
					} else {
						Map dataMap = new HashMap();
						dataMap.put("columnAlais", NmsUtil.GetString(groupByDisplayNames.get(0).toString()));
						dataMap.put("startingIndex", currIndex);
						dataMap.put("rowspan", 1);
						dataMap.put("subGroup", new HashMap());
						groupDetails.put(firstColumnValue, dataMap);
					}
					// With exactly two group levels, a sub-group per second value is kept inside
					// its first-level entry in the same way.
					if(groupCount == 2){
						Object secondColumnValue = rs.getObject(groupByDisplayNames.get(1).toString()) == null ? "-" : rs.getObject(groupByDisplayNames.get(1).toString());
						Map mapDetails = (Map) groupDetails.get(firstColumnValue);
						if(((Map)mapDetails.get("subGroup")).containsKey(secondColumnValue)) {
							Map dataMap = (Map) ((Map)mapDetails.get("subGroup")).get(secondColumnValue);
							Integer rowspan = (Integer) dataMap.get("rowspan");
							rowspan = rowspan + 1;  
							dataMap.put("rowspan", rowspan);
						} else {
							Map dataMap = new HashMap();
							dataMap.put("columnAlais", NmsUtil.GetString(groupByDisplayNames.get(1).toString()));
							dataMap.put("startingIndex", currIndex);
							dataMap.put("rowspan", 1);
							((Map)mapDetails.get("subGroup")).put(secondColumnValue, dataMap);
						}
					}
				}
				if("2".equals(moduleId)) {
					// Total Utilization = Rx avg * 100 / in speed + Tx avg * 100 / out speed, each
					// rounded half-even to 2 places and 0 when the speed is 0; e.g. Rx 5000 at
					// 100000 gives 5.00, Tx 2000 at speed 0 gives 0, total 5.00.
					if(perfMonitorsList.contains("Total Utilization")) {
						String ifspeedIn = rs.getString("IFSPEEDIN");
						ifspeedIn = (ifspeedIn == null ? "0" : ifspeedIn);
						String ifspeedOut = rs.getString("IFSPEEDOUT");
						ifspeedOut = (ifspeedOut == null ? "0" : ifspeedOut);
						BigDecimal inspeed = new BigDecimal(ifspeedIn);
						BigDecimal outspeed = new BigDecimal(ifspeedOut);
						String rx_traffic_avg = rs.getString("Interface Rx Traffic_AVG");
						String tx_traffic_avg = rs.getString("Interface Tx Traffic_AVG");
						BigDecimal interface_rx_traffic = new BigDecimal((rx_traffic_avg == null ? "0" : rx_traffic_avg)); 
						BigDecimal interface_tx_traffic = new BigDecimal((tx_traffic_avg == null ? "0" : tx_traffic_avg));
						BigDecimal p1 = interface_rx_traffic.multiply(BigDecimal.TEN).multiply(BigDecimal.TEN);
						if(inspeed.compareTo(BigDecimal.ZERO) != 0) {
							p1 = p1.divide(inspeed, 2, RoundingMode.HALF_EVEN);
						} else {
							p1 = BigDecimal.ZERO;
						}
						BigDecimal p2 = interface_tx_traffic.multiply(BigDecimal.TEN).multiply(BigDecimal.TEN);
						if(outspeed.compareTo(BigDecimal.ZERO) != 0) {
							p2 = p2.divide(outspeed, 2, RoundingMode.HALF_EVEN);
						} else {
							p2 = BigDecimal.ZERO;
						}
						BigDecimal totalUtil = p1.add(p2);
						inventoryProperties.put(NmsUtil.GetString(interfaceMonitorsNamevsDisplayName.get("Total Utilization")), totalUtil);
						addToHeaderKeyVsTypeMap(headerKeyVsTypeMap, NmsUtil.GetString(interfaceMonitorsNamevsDisplayName.get("Total Utilization")), 3);
					}
					if(perfMonitorsList.contains("Total Traffic")) {
						// Total Traffic is the sum of the Rx and Tx columns for each of avg, min
						// and max, stored under "<label> $-$Avg", "$-$Min" and "$-$Max".
						String totalTraffic_avg = ReportUtil.getGraphDecimalFormat(rs.getDouble("Interface Rx Traffic_AVG") + rs.getDouble("Interface Tx Traffic_AVG"));
						String totalTraffic_min = ReportUtil.getGraphDecimalFormat(rs.getDouble("Interface Rx Traffic_MIN") + rs.getDouble("Interface Tx Traffic_MIN"));
						String totalTraffic_max = ReportUtil.getGraphDecimalFormat(rs.getDouble("Interface Rx Traffic_MAX") + rs.getDouble("Interface Tx Traffic_MAX"));
						inventoryProperties.put(NmsUtil.GetString(interfaceMonitorsNamevsDisplayName.get("Total Traffic")) + " $-$Avg", totalTraffic_avg);
						inventoryProperties.put(NmsUtil.GetString(interfaceMonitorsNamevsDisplayName.get("Total Traffic")) + " $-$Min", totalTraffic_min);
						inventoryProperties.put(NmsUtil.GetString(interfaceMonitorsNamevsDisplayName.get("Total Traffic")) + " $-$Max", totalTraffic_max); 
						addToHeaderKeyVsTypeMap(headerKeyVsTypeMap, NmsUtil.GetString(interfaceMonitorsNamevsDisplayName.get("Total Traffic")) + " $-$Avg", 3);
						addToHeaderKeyVsTypeMap(headerKeyVsTypeMap, NmsUtil.GetString(interfaceMonitorsNamevsDisplayName.get("Total Traffic")) + " $-$Min", 3);
						addToHeaderKeyVsTypeMap(headerKeyVsTypeMap, NmsUtil.GetString(interfaceMonitorsNamevsDisplayName.get("Total Traffic")) + " $-$Max", 3);
					}
					// Rx/Tx traffic columns fetched only to compute the totals are dropped from
					// monitorColumnHeaders, so below they are handled as plain columns under their
					// raw names.
					if(!perfMonitorsList.contains("Interface Rx Traffic")) {
						monitorColumnHeaders.remove("Interface Rx Traffic_AVG");
						monitorColumnHeaders.remove("Interface Rx Traffic_MIN");
						monitorColumnHeaders.remove("Interface Rx Traffic_MAX");
					}
					if(!perfMonitorsList.contains("Interface Tx Traffic")) {
						monitorColumnHeaders.remove("Interface Tx Traffic_AVG");
						monitorColumnHeaders.remove("Interface Tx Traffic_MIN");
						monitorColumnHeaders.remove("Interface Tx Traffic_MAX");
					}
				}

				ResultSetMetaData rsMetaData = rs.getMetaData();
				int count = rsMetaData.getColumnCount();


				for(int i = 1;i <= count ; i++ ) {
					Object columnValue = rs.getObject(i);
					String columnName = rsMetaData.getColumnName(i);
					int columnType = rsMetaData.getColumnType(i);
					String key;
					// Monitor columns take their translated header and null becomes "-". For
					// availability columns, seconds held as BIGINT (java.sql.Types -5) or
					// NUMERIC/DECIMAL (2, 3) become a readable duration.
					if(monitorColumnHeaders.containsKey(columnName)) {
						key = NmsUtil.GetString(monitorColumnHeaders.get(columnName));
						if(columnValue == null) {
							columnValue = "-";
						} else if(allAvailabilityMonitorsNamevsDisplayName.containsKey(columnName.toUpperCase())) {
							if(columnType == -5) { 
								columnValue = AdvReportsMonitorsDataUtil.convertSecondsToReadableFormat((Long) columnValue);
							} else if(columnType == 2 || columnType == 3 ) {
								Long value = -1L;
								if(columnValue instanceof BigDecimal) {
									value = ((BigDecimal) columnValue).longValue();
								}
								columnValue = (value != -1 ) ? AdvReportsMonitorsDataUtil.convertSecondsToReadableFormat(value) : columnValue;
							}
						} else {
							// Other monitor values of DOUBLE 8, FLOAT 6, BIGINT -5, TINYINT -6,
							// SMALLINT 5 or INTEGER 4, or numeric/decimal held as BigDecimal, are
							// formatted by getGraphDecimalFormat; -1 marks an unconverted value,
							// which is kept as fetched.
							double value = -1.0;
							if(columnType == 2 || columnType == 3) {
								if(columnValue instanceof BigDecimal) {
									value = ((BigDecimal) columnValue).doubleValue();
								}
							} else if(columnType == 8 || columnType == 6) {
								value = (Double) columnValue;
							} else if(columnType == -5) {
								value = ((Long) columnValue).doubleValue();
							} else if(columnType == -6 || columnType == 5 || columnType == 4) {
								if(columnValue instanceof Integer) {
									value = ((Integer) columnValue).doubleValue();
								}
							}
							columnValue = (value != -1.0 ) ? ReportUtil.getGraphDecimalFormat(value) : columnValue;
						}
						addToHeaderKeyVsTypeMap(headerKeyVsTypeMap, key, columnType);
					} else {
						// Plain columns use their translated alias. If the key is already in the
						// row, a null here does not overwrite the earlier value; otherwise null or
						// blank values become "-".
						key = NmsUtil.GetString(columnName);
						if(inventoryProperties.containsKey(key)) {
							if(columnValue == null) {
								continue;
							}
						} else if(columnValue == null || columnValue.toString().trim().isEmpty()) {
							columnValue = "-";
						} else {
							// Numeric text such as "12.5" or "-3" is reformatted as a number;
							// other values go through getDisplayableColumnValue for value lists
							// and custom functions.
							if(columnValue instanceof String && 
									columnValue.toString().matches("-?\\d+(\\.\\d+)?")) {
								try {
									columnValue = ReportUtil.getGraphDecimalFormat(Double.parseDouble((String) columnValue));
								}catch(Exception e) {
									//value not in double format. noneed to trow exception
								}
							} else {
								columnValue = getDisplayableColumnValue(rsMetaData.getColumnName(i), columnValue);
							}
						}
						addToHeaderKeyVsTypeMap(headerKeyVsTypeMap, columnName, columnType);
					}
					inventoryProperties.put(key, columnValue); 				
				}
				index++;
				currIndex++;
				inventoryList.add(inventoryProperties);
				// XLS export is written row by row as rows are read.
				if(helper != null && "XLS".equals(helper.rllo.getViewAs())) {
					helper.writeRow(inventoryProperties);
				}				
			}
    		// After the loop the remaining group spans are attached to the first row of each
    		// group.
    		for (Object key : groupDetails.keySet()) {
    			Map dataMap = (Map)groupDetails.get(key);
    			Map subGroupMap = (Map)dataMap.get("subGroup");
    			addGroupByDataIntoInventoryList(inventoryList, dataMap);
    			for(Object subGroup : subGroupMap.keySet()) {
    				addGroupByDataIntoInventoryList(inventoryList, (Map)subGroupMap.get(subGroup));
    			}
    		} 
    		if(helper != null && "XLS".equals(helper.rllo.getViewAs())) {
    			// An XLS export with no rows gets a no-data note; the disclaimer is always added.
    			if(index == 0) {
    				helper.addNoDataInXls();
    			}
    			helper.addDisclaimerInXls();
    		}
		} catch (Exception e) {
			// Query and read errors are logged and the method goes on with whatever rows were
			// collected.
			OpManagerLogger.printErr(1, "Exception occured while executing query , Message : "+e.getMessage(),e);
		} finally {
			if(rs != null){
				try {
					rs.close();
				} catch (Exception e) {
					OpManagerLogger.printErr(1, "Exception occured while closing result set , Message : "+e.getMessage(),e);
				}
			}
			if(ps != null){
				ps.close();
			}
			if(conn != null){
				if(PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL") && helper != null) {
					conn.commit();
					conn.setAutoCommit(true);
				}
				conn.close();
			}
		}	
		// Paged response: total pages from records and rows (default 50), e.g. 101 records at 25
		// rows gives 4 + 1 = 5; "records" must be in paginationProps.
		if(paginationProps != null) {
			int rows=Integer.parseInt(paginationProps.getOrDefault("rows", "50")+"");
			int records=Integer.parseInt(paginationProps.get("records")+"");
			int total= ((records%rows) == 0 ) ? (records/rows) : ((records/rows) + 1);
			reportData.put("page", paginationProps.get("page"));
			reportData.put("total", total);
			reportData.put("records", records); 
			reportData.put("rows", inventoryList);
			if(headerKeyVsTypeMap != null) {
				reportData.put("headerKeyVsTypeMap", headerKeyVsTypeMap);
			}
		} else {
			reportData.put("headers",headers);
			reportData.put("groupByCount", groupByCount);
			reportData.put("groupHeader", headerMap.get("groupHeader"));
			reportData.put("totalColumns", headerMap.get("totalColumns"));
			int deviceNameIndex = (Integer) headerMap.getOrDefault("deviceNameIndex", -1);
			if(deviceNameIndex != -1) {
				reportData.put("deviceNameIndex", deviceNameIndex);
				reportData.put("moduleId", moduleId);
			}
			if(!getOnlyModelData) {
				reportData.put("result", inventoryList);
			}	
			// Export modes return null: XLS rows were already written, and PDF gets the last chunk
			// with the disclaimer flag.
			if(helper != null) {
				if("PDF".equals(helper.rllo.getViewAs())) {				
					reportData.put("disclaimer", true);
					helper.writeRow(reportData);
				}
				return null;
			}
		}
		return reportData;
	}

	/**
	 * columnAlias is the select alias, the display name customFunctions is keyed by. Custom
	 * functions transform the value; otherwise the value is looked up in the column's value list
	 * and its label translated.
	 */
	private Object getDisplayableColumnValue(String columnAlias, Object columnValue) {
		if(customFunctions.containsKey(columnAlias)) {
			InventoryProperties inventoryProperties = customFunctions.get(columnAlias);
			if(inventoryProperties.isCustomFunction) {
				return AdvancedReportsCustomFunctions.customFunctions(inventoryProperties.functionName,columnValue);
			} else {
				return NmsUtil.GetString(inventoryProperties.filterValues.get(columnValue.toString()).toString());
			}
		} 
		return columnValue;
	}

	/**
	 * Turns a filter value for a custom-function column into what the column stores: function "1"
	 * converts a date to epoch milliseconds, and any other id keeps the value.
	 */
	public String convertToColumnValueFromCusFn(String id, String filterValueSelected) throws Exception{
		switch(id){
		case "1" : return ReportUtil.getInstance().getMillisFromDate(filterValueSelected).toString(); 

		}
		return filterValueSelected;
	}

	/**
	 * Stores {rowspan} under the group's column alias in the "groupingData" map of the group's
	 * first row, creating that map if needed; one row can start both a group and a sub-group.
	 */
	private void addGroupByDataIntoInventoryList(List inventoryList, Map dataMap) {
		String columnAlias = (String) dataMap.get("columnAlais");
		Integer startingIndex = (Integer)dataMap.get("startingIndex");
		Map inventoryProperties = (Map) inventoryList.get(startingIndex);
		Map rowSpan = new HashMap();
		rowSpan.put("rowspan", dataMap.get("rowspan"));
		if(inventoryProperties.containsKey("groupingData")) {
			Map groupingData = (Map) inventoryProperties.get("groupingData");
			groupingData.put(columnAlias, rowSpan);
		} else {
			Map groupingData = new HashMap();
			groupingData.put(columnAlias, rowSpan);
			inventoryProperties.put("groupingData", groupingData);
		}
	}

	/**
	 * This method is to generate Inventory Query for the given selection of Columns...<br><br>
	 * @param moduleId : The moduleId
	 * @param inventoryJson : The json having columnId vs List of selected columns like {"1" : ["name","displayname"], "2" : ["moid" , "operStatus"] } We shall prepare json for every moduleId, Tables contain 
	 * unique Ids. 
	 * @param filters : The Json containing Filters Data like TimePeriod, Filters and groupBy Keys 
	 * @return :InventoryDataQuery : The Inventory Data Query got after the aggregation of all select columns data, filters, groupBy
	 */
	public StringBuffer generateInventoryQuery(String moduleId, JSONObject inventoryJson, JSONObject filters, String groupBy, String userName, ReportParams params, boolean isScheduleReport) throws Exception{
		// module must be set first: getGroupByWithOrder, the filter helpers and
		// addSelectColumnsToQuery all read it.
		module =  dataStore.getModuleData(Integer.parseInt(moduleId));
		StringBuffer inventoryDataQuery = new StringBuffer(module.baseQuery);

		Iterator sortedKeys = inventoryJson.keys();
		// Component ids are sorted as strings, so "10" comes before "2"; select columns are
		// inserted in that order.
		Set<String> keys = new TreeSet<>();
		while(sortedKeys.hasNext()) {
			keys.add(sortedKeys.next().toString()); //sorting the select columns based on table so that no in clause queries need not to be added here and there unnecessarily
		}
		
		Map groupByColMap = new HashMap();
		Map groupByAndOrderBy = getGroupByWithOrder(groupBy, groupByColMap);

		JSONObject filterData = null;
		if(filters != null && filters.has("filters")){
			filterData = (JSONObject) filters.get("filters");
		}
		for(String id:keys){

			// Records which optional tables are joined as components, so the user-scoping join and
			// addDefaultFilterTablesIntoQuery do not join them again.
			if(moduleId.equals("1")){
				if(id.equals(AdvReportsConstants.NODE_COMPONENTID.toString())) {
					nodePresentInQuery = true;
				}else if(id.equals(AdvReportsConstants.OPMANAGEROBJECT_COMPONENTID.toString())) {
					opManagerObjectPresentInQuery = true;
				}else if(id.equals(AdvReportsConstants.TOPOOBJECT_COMPONENTID.toString())) {
					topoObjectPresentInQuery = true;
				}
			}else if(moduleId.equals("2")) {
				if(id.equals(AdvReportsConstants.SNMPINTERFACE_COMPONENT.toString())) {
					snmpInterfacePresentInQuery = true;
				}else if (id.equals(AdvReportsConstants.PARENTDETAILS_COMPONENT)) {
					opManagerObjectPresentInQuery = true;
				}
			}

			JSONArray columns = (JSONArray)inventoryJson.get(id);
			Integer componentId = Integer.parseInt(id);
			Component component = module.componentData.get(componentId);
			List inventoryColumns = APIUtil.getInstance().JSONArrayToList(columns);
			// The component's group-by columns are selected too, so they can be grouped on and
			// read back by display name.
			Set colNames = new HashSet();
			colNames.addAll(inventoryColumns);
			if(groupByColMap.containsKey(componentId)) {
				colNames.addAll((Set)groupByColMap.get(componentId));
			}

			//Main Method Call to fill Agg Data
			component.fillFinalQuery(colNames,filterData,filtersMap,moduleId,params);  //For the  final Query of table/view/componentType

			//Skip the component when its final query yields no column data
			if(component.emptyColData){
				continue;
			}

			addSelectColumnsToQuery(colNames, component, inventoryDataQuery);

			//Updating Joins in the Query
			String referredName = component.referredName;
			String referenceName = component.referenceName;
			// A component with a blank referredName or referenceName adds columns only; otherwise
			// it is joined as "<join> <finalQuery> ON <sourceTable>.<referenceName><condition or
			// => <basetable>.<referredName>".
			if(!(referredName.trim().equals("") || referenceName.trim().equals(""))){
				inventoryDataQuery.append(" ");
				inventoryDataQuery.append(component.join);
				inventoryDataQuery.append(" ");
				inventoryDataQuery.append(component.finalQuery);
				inventoryDataQuery.append(" ON ");
				inventoryDataQuery.append(component.sourceTable);
				inventoryDataQuery.append(".");
				inventoryDataQuery.append(referenceName);
				if(component.condition == null || component.condition.trim().isEmpty()) {
					inventoryDataQuery.append("=");
				} else {
					inventoryDataQuery.append(component.condition);
				}
				inventoryDataQuery.append(module.basetable);
				inventoryDataQuery.append(".");
				inventoryDataQuery.append(referredName);
			}
		}
		// With a user name, rows are limited to objects in business views mapped to that login,
		// through OpManagerObject, GroupTable, BusinessViewDetails and USERTOBUSINESSVIEWMAPPINGS.
		// Modules 1 and 2 add the OpManagerObject join only when it is not already present.
		if(userName!= null && !userName.trim().equals("")){
			if(moduleId.equals("1") && !opManagerObjectPresentInQuery) {
				inventoryDataQuery.append(" INNER JOIN OpManagerObject on OpManagerObject.NAME = ManagedObject.NAME ");
			}else if(moduleId.equals("2") && !opManagerObjectPresentInQuery) {
				inventoryDataQuery.append(" INNER JOIN IPADDRESS ON IPADDRESS.NAME = ManagedObject.NAME INNER JOIN OpManagerObject ON OpManagerObject.NAME = IPADDRESS.PARENTNODE");
			}else if(moduleId.equals("3") || moduleId.equals("4")) {
				inventoryDataQuery.append(" INNER JOIN OpManagerObject on OpManagerObject.NAME = ManagedObject.PARENTKEY");
			}else if(moduleId.equals("5")){
				inventoryDataQuery.append(" INNER JOIN OpManagerObject on OpManagerObject.NAME = Alert.SOURCE ");
			}
			inventoryDataQuery.append(" INNER JOIN GroupTable as GT ON OpManagerObject.NAME=GT.MEMBERNAME inner join " +
					"BusinessViewDetails on GT.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on " +
					"BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on " +
					"AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME='");
			inventoryDataQuery.append(userName.replace("'", "''")); //escaping quotes inside the SQL string literal
			inventoryDataQuery.append("' ");
		}

		//Appending Default Condition...
		if((module.defaultConditionColumn != null && !module.defaultConditionColumn.isEmpty() && module.defaultConditionValue != null &&
				!module.defaultConditionValue.isEmpty()) || (module.defaultConditionSQL != null && !module.defaultConditionSQL.isEmpty()) ){
			inventoryDataQuery.append(" WHERE ");
			if(module.defaultConditionSQL != null && !module.defaultConditionSQL.trim().equals("")){
				inventoryDataQuery.append(" ( ");
				inventoryDataQuery.append(module.defaultConditionSQL);
				inventoryDataQuery.append(" ) ");
			}
			else{
				inventoryDataQuery.append(module.defaultConditionColumn);
				inventoryDataQuery.append(" = '");
				inventoryDataQuery.append(module.defaultConditionValue);
				inventoryDataQuery.append("' ");
			}
			defaultCond = true;
		}

		// Must run before addFilters, which reads filtersMap, and before
		// addDefaultFilterTablesIntoQuery, which reads the filter flags set here.
		addIntoFiltersMap(filterData, moduleId);
		//Appending the WHERE Conditions on the Query final

		addFilters(filters, inventoryDataQuery);

		addDefaultFilterTablesIntoQuery(inventoryDataQuery);
		
		/*Trap Alerts module: restrict data from the alert table by MODTIME, ie., based on time period */
		if(moduleId.equals("5")) { 
			String criteriaToAppend = ReportUtil.getTimeBlock(params, "MODTIME"); // alert condition
			if (filtersMap.isEmpty() && !defaultCond) {
				inventoryDataQuery.append(" WHERE ( ");
				inventoryDataQuery.append(criteriaToAppend);
				inventoryDataQuery.append(" ) ");
			} else {
				inventoryDataQuery.append(" AND ( ");
				inventoryDataQuery.append(criteriaToAppend);
				inventoryDataQuery.append(" ) ");
			}
		}

		// GROUP BY lists every collected column, base columns included, followed by the ORDER BY
		// from getGroupByWithOrder; the trailing comma is turned into a space.
		if(!getOnlyModelData && !groupByAndOrderBy.isEmpty()) {
			for (Object baseColumn : module.baseColumns) {
				allColumnsFormattedNames.add(module.basetable +"." + baseColumn);
			}
			inventoryDataQuery.append(" GROUP BY ");
			for(String formattedColumnName : allColumnsFormattedNames){
				inventoryDataQuery.append(formattedColumnName);
				inventoryDataQuery.append(" ,");
			}
			inventoryDataQuery.replace(inventoryDataQuery.length()-1, inventoryDataQuery.length(), " "); 
			inventoryDataQuery.append(groupByAndOrderBy.get("ORDERBY"));
		}

		return inventoryDataQuery;
	}

	private void addDefaultFilterTablesIntoQuery(StringBuffer inventoryDataQuery) {

		// Joins go right after "FROM ManagedObject " (18 characters plus the space); each insert
		// lands at the same spot, so later ones end up before earlier ones. A table is joined here
		// only when it is used in a filter but not selected.
		int indexoFManagedObject = inventoryDataQuery.indexOf("FROM ManagedObject");
		
		if(!nodePresentInQuery && nodePresenttInFilter) {
			inventoryDataQuery.insert(indexoFManagedObject + 19, " INNER JOIN NODE on NODE.NAME = ManagedObject.NAME ");
		}

		if(!topoObjectPresentInQuery && topoObjectPresentInFilter) {
			inventoryDataQuery.insert(indexoFManagedObject + 19, " INNER JOIN TopoObject on TopoObject.NAME = ManagedObject.NAME ");
		}
		if(!snmpInterfacePresentInQuery && snmpInterfacePresentInFilter) {
			inventoryDataQuery.insert(indexoFManagedObject + 19, " INNER JOIN SnmpInterface on SnmpInterface.NAME = ManagedObject.NAME ");
		}
	}

	/**
	 * For each filter object (filterId, value, columnName, operator), stores the SQL fragment
	 * under filterId and the value and type under values and types. Custom-function values are
	 * converted first, contains/notcontains values become %value%, and NUMERIC columns are later
	 * bound as long.
	 */
	private void addIntoFiltersMap(JSONObject filters, String moduleId) throws JSONException{

		if(filters != null){
			Iterator componentIds =  filters.keys();
			while(componentIds.hasNext()){
				String componentId = componentIds.next().toString();
				
				if(moduleId.equals("1")){
					if(componentId.equals(AdvReportsConstants.NODE_COMPONENTID.toString())) {
						nodePresenttInFilter = true;
					}else if(componentId.equals(AdvReportsConstants.OPMANAGEROBJECT_COMPONENTID.toString())) {
						opManagerObjectPresentInFilter = true;
					}else if(componentId.equals(AdvReportsConstants.TOPOOBJECT_COMPONENTID.toString())) {
						topoObjectPresentInFilter = true;
					}
				}else if(moduleId.equals("2")) {
					if(componentId.equals(AdvReportsConstants.SNMPINTERFACE_COMPONENT.toString())) {
						snmpInterfacePresentInFilter = true; 
					}
				}
				
				JSONArray filterArray = (JSONArray) filters.get(componentId);
				int length = filterArray.length();
				for(int i = 0; i < length ; i ++){
					JSONObject filterObject = (JSONObject) filterArray.get(i);
					String filterId = filterObject.get("filterId").toString();
					String value = filterObject.get("value").toString();
					Component componentData = module.componentData.get(Integer.parseInt(componentId));
					String columnName = filterObject.get("columnName").toString();
					InventoryProperties inventoryProperties = componentData.inventoryData.get(columnName);
					boolean isNumeric = false;
					if(inventoryProperties.isCustomFunction) {
						try {
							value = convertToColumnValueFromCusFn(inventoryProperties.functionName,value);
						} catch(Exception e) {
							e.printStackTrace();
						}
					} 
					if(inventoryProperties.columnType.equals("NUMERIC")) {
						isNumeric = true;
					}
					filtersMap.put(filterId, getFilterQuery(componentData, filterObject).toString()); //adding the filter query
					if(filterObject.get("operator").toString().contains("contains")) {
						value = addModifiedColumnNameIntoFiltersForLike(value);	
					}
					if(filtersMap.containsKey("values")) {
						((Map)filtersMap.get("values")).put(filterId, value);
						((Map)filtersMap.get("types")).put(filterId, isNumeric);
					} else {
						Map valuesMap = new HashMap();
						valuesMap.put(filterId, value);
						filtersMap.put("values", valuesMap);
						Map typeMap = new HashMap();
						typeMap.put(filterId, isNumeric);
						filtersMap.put("types", typeMap);
					}
				}
			}
		}
	}

	/**
	 * Parses groupBy like [{"id":1,"columnName":"DISPLAYNAME","orderBy":"asc"}], adding each
	 * column to its component's set in idVsColumns so it is selected. Returns ORDERBY as " ORDER
	 * BY  <col> asc , ..." with the last comma blanked; sort words other than asc or desc are left
	 * out.
	 */
	private Map getGroupByWithOrder(String groupBy, Map idVsColumns) throws Exception {
		Map groupByAndOrderByData =  new HashMap();
		if(groupBy != null && !groupBy.trim().isEmpty()) {
			JSONArray groupByArray = new JSONArray(groupBy);
			StringBuffer orderByStringToAppend = new StringBuffer(" ORDER BY ");
			groupByCount = groupByArray.length();
			for(int i =0; i< groupByCount; i++) {
				JSONObject dataMap = groupByArray.getJSONObject(i);
				Integer componentId = Integer.parseInt(dataMap.get("id").toString());
				String columnName = dataMap.get("columnName").toString();
				groupByIdVsColName.put(componentId, columnName);
				if(idVsColumns.containsKey(componentId)) {
					((Set)idVsColumns.get(componentId)).add(columnName);
				} else {
					Set columnNames = new LinkedHashSet();
					columnNames.add(columnName);
					idVsColumns.put(componentId, columnNames);
				}
				String orderBy = dataMap.get("orderBy").toString();
				Component component = module.componentData.get(componentId);
				groupByDisplayNames.add(component.inventoryData.get(columnName).displayName);
				StringBuffer formattedColumnName = constructFormattedColumnNames( component, columnName);
				allColumnsFormattedNames.add(formattedColumnName.toString());
				orderByStringToAppend.append(" ");
				orderByStringToAppend.append(formattedColumnName);
				orderByStringToAppend.append(" ");
				if (orderBy.trim().equalsIgnoreCase("asc")) {
					orderByStringToAppend.append("asc");
				} else if (orderBy.trim().equalsIgnoreCase("desc")) {
					orderByStringToAppend.append("desc");
				}
				orderByStringToAppend.append(" ,");
			}
			orderByStringToAppend.replace(orderByStringToAppend.length()-1, orderByStringToAppend.length(), " " );
			groupByAndOrderByData.put("ORDERBY", orderByStringToAppend);
		}
		return groupByAndOrderByData;
	}

	/**
	 * Appends the filters after WHERE or AND. Without filtersPattern only filter "1" is written.
	 * With a pattern, each connective splits it and the text before it has its number replaced by
	 * that filter's fragment: "1 AND (2 OR 3)" with filterCount 3 gives "<f1> AND (<f2> OR <f3>)".
	 */
	private void addFilters(JSONObject filters, StringBuffer inventoryDataQuery) throws Exception {
		if(filters != null && filtersMap != null){
			StringBuffer filtersStringToAppend;
			if(!defaultCond)
				filtersStringToAppend = new StringBuffer(" WHERE "); 
			else
				filtersStringToAppend = new StringBuffer(" AND ");
			if(filters.has("filters")) {
				// filterCount and the "1".."n" entries of filtersMap must match the numbers used
				// in the pattern.
				int criteriaCount = Integer.parseInt(filters.get("filterCount").toString());
				String filtersPattern = null;
				Matcher matchedData =null;
				boolean isMutlipleFilters = filters.has("filtersPattern"); 
				if(isMutlipleFilters) {
					filtersPattern = filters.get("filtersPattern").toString();
					if(!FILTERS_PATTERN_FORMAT.matcher(filtersPattern).matches()) {
						throw new IllegalArgumentException("Invalid filters pattern");
					}
					String regex = "(AND|OR)";
					Pattern patternToMatch = Pattern.compile(regex);
					matchedData = patternToMatch.matcher(filtersPattern);
				}
				int i = 1, oldEndPosition = 0;
				do {
					String filterId = null;
					String key = i + "";
					String sdata = filtersMap.get(key).toString();
					if(filtersPattern != null){
						if(matchedData.find()) {
							filterId = filtersPattern.substring(oldEndPosition, matchedData.start());
							oldEndPosition = matchedData.end();
							filtersStringToAppend.append(" ");
							filtersStringToAppend.append(filterId.replace(key, sdata));
							filtersStringToAppend.append(filtersPattern, matchedData.start(), matchedData.end());
							filtersStringToAppend.append(" ");
						} else {
							filterId = filtersPattern.substring(oldEndPosition);
							filtersStringToAppend.append(filterId.replace(key, sdata));
						}
					} else {
						filtersStringToAppend.append(sdata);
					}
					filtersStringToAppend.append(" ");
					i++;
					criteriaCount--;
				}while(isMutlipleFilters && criteriaCount > 0);
				inventoryDataQuery.append(filtersStringToAppend);
			}
		}
	}

	/**
	 * For each selected column, adds " ,<qualified column> as "<displayName>" " before FROM and
	 * records it for grouping, value translation and result naming. A column missing from the
	 * component is logged and skipped. The leading comma relies on the base query having its own
	 * select list.
	 */
	private void addSelectColumnsToQuery(Collection selectedColumns, Component component, StringBuffer inventoryDataQuery) {
		if(selectedColumns != null && !selectedColumns.isEmpty()){
			StringBuffer columnsToAdd = new StringBuffer("");
			if(indexOfFromMObj == -1) {
				indexOfFromMObj = inventoryDataQuery.indexOf("FROM " + module.basetable);
			}
			for(Object columnName : selectedColumns){
				try{
					InventoryProperties inventoryProperties = component.inventoryData.get(columnName);
					if(!inventoryProperties.filterValues.isEmpty()) {
						customFunctions.put(inventoryProperties.displayName, inventoryProperties);
					} else if(inventoryProperties.isCustomFunction) {
						customFunctions.put(inventoryProperties.displayName, inventoryProperties);
					}
					displayNamesForResultSet.add(inventoryProperties.displayName);
					//Name VS InventoryColumnData 
					StringBuffer formattedColumnname=constructFormattedColumnNames(component, columnName.toString());
					allColumnsFormattedNames.add(formattedColumnname.toString());
					columnsToAdd.append(" ,");
					columnsToAdd.append(formattedColumnname);
					columnsToAdd.append(" as ");
					columnsToAdd.append("\"");						
					columnsToAdd.append(inventoryProperties.displayName);
					columnsToAdd.append("\" ");
				}catch(Exception e){
					/**This can occur if we are having componentId but InventoryDataStore is 
					not able to find Column Name in the Data Store...**/
					OpManagerLogger.printErr(3, "Column Name not found in the inventory Properties Object of the component table name : "+ component.sourceTable, e);
				}
			}
			inventoryDataQuery.insert(indexOfFromMObj, columnsToAdd);
			indexOfFromMObj += columnsToAdd.length();
		}
	}

	//Constructing the Name with sourceTable for the given column Name
	//Eg: Source = Note.Value Where Source is a Column we give from DataStore File

	protected StringBuffer constructFormattedColumnNames(Component component , String columnName){
		// Gives " <sourceTable>.<column>", or for function columns "
		// <sourceTable>."<displayName>"; on error the partly built text is returned.
		StringBuffer buffer = new StringBuffer("");
		try {
			InventoryProperties inventoryProperties = component.inventoryData.get(columnName);
			buffer.append(" ");
			buffer.append(component.sourceTable);
			buffer.append(".");
			if(inventoryProperties.isFunction) {
				buffer.append("\"");
				buffer.append(inventoryProperties.displayName);
				buffer.append("\"");
			} else {
				buffer.append(columnName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buffer;
	}

	/**
	 * This method is to get the key, column, values for Contains, Equals, NotEquals..etc (Applicable for String)<br><br>
	 * @param component
	 * @param filter
	 * @return
	 * @throws JSONException
	 */
	protected StringBuffer getFilterQuery(Component component, JSONObject filter) throws JSONException{
		// Builds "<qualified column>  <operator> ? " with the value left to binding. contains and
		// notcontains become LIKE and NOT LIKE; other operators must be in COMPARISON_OPERATORS
		// after collapsing spaces, so "NOT  LIKE" passes as "not like" and an unknown one throws.
		String columnName = filter.get("columnName").toString();
		StringBuffer buffer = constructFormattedColumnNames(component, columnName) ;
		String operator = filter.get("operator").toString().toLowerCase();
		buffer.append(" "); 
		if(operator.equals("contains")){
			buffer.append(" LIKE ? ");
		}
		else if(operator.equals("notcontains")){
			buffer.append(" NOT LIKE ? ");
		}
		else{
			if(!COMPARISON_OPERATORS.contains(operator.trim().replaceAll("\\s+", " "))) {
				throw new IllegalArgumentException("Invalid filter operator");
			}
			buffer.append(operator);
			buffer.append(" ? ");
		}
		return buffer;
	}

	protected void populateCustomFieldsData(int objectType, Module module) {
		// Builds component 200 for the assigned custom fields of devices (1) or interfaces (2),
		// left-joined on <table>.DEVICENAME = <basetable>.NAME. Fields are keyed by ALIASNAME,
		// labelled by FIELDNAME, and NUMERIC only when DATATYPE is "Numeric"; the component is
		// added even when the lookup fails or returns none.
		Component customFileds = getNewComponentObject();
		customFileds.id = 200;
		if(objectType == 1) {
			customFileds.sourceTable = "CustomFieldsForDevices";
		} else if(objectType == 2) {
			customFileds.sourceTable = "CustomFieldsForInterfaces";
		}
		customFileds.componentTypeTranslationKey = "webclient.commontext.customfields";
		customFileds.componentType = "Custom Fields";
		customFileds.join = "LEFT JOIN";
		customFileds.referredName = "NAME";
		customFileds.referenceName = "DEVICENAME";
		customFileds.parentComponentName = "General";
		customFileds.parentComponentKey = "General";
		Map customFieldsIdVsPrps =  null;
		try {
			customFieldsIdVsPrps = CustomFieldsDBUtil.getInstance().getAssignedDeviceCFAsProps(objectType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(customFieldsIdVsPrps != null && !customFieldsIdVsPrps.isEmpty()) {
			for(Object id : customFieldsIdVsPrps.keySet()) {
				Properties props = (Properties) customFieldsIdVsPrps.get(id);
				InventoryProperties inventoryProperties = getNewInventoryPropertiesObject();
				inventoryProperties.displayName = props.getProperty("FIELDNAME");
				inventoryProperties.columnName = props.getProperty("ALIASNAME");
				if((props.getProperty("DATATYPE")).equals("Numeric")) {
					inventoryProperties.columnType = "NUMERIC";
				} else {
					inventoryProperties.columnType = "TEXT";
				}
				customFileds.inventoryData.put(inventoryProperties.columnName, inventoryProperties);		
			}
		}
		module.componentData.put(customFileds.id, customFileds);
	}

	protected String addModifiedColumnNameIntoFiltersForLike(String value){
		// E.g. "eth" becomes "%eth%", so LIKE matches it anywhere in the value.
		StringBuffer modifiedFilterValue = new StringBuffer("");
		modifiedFilterValue.append("%");
		modifiedFilterValue.append(value );
		modifiedFilterValue.append("%");
		return modifiedFilterValue.toString();
	}

	protected String getQueryToBeAddedInInterfaceQuery(StringBuffer inventoryQuery){
		// Replaces everything before "FROM ManagedObject" with "SELECT MOID ", giving the object
		// ids the query selects.
		StringBuffer subIntefaceQuery = new StringBuffer(inventoryQuery);
		int indexOfMO = subIntefaceQuery.indexOf("FROM ManagedObject");
		subIntefaceQuery.replace(0, indexOfMO, "SELECT MOID ");
		return subIntefaceQuery.toString();
	}

	private StringBuffer getCountForQueryForPagination(StringBuffer query) {
		// Count mode: the select list becomes count(<basetable>.<first base column>); this needs
		// at least one base column.
		if(getOnlyModelData && !module.baseColumns.isEmpty()) {
			int indexOfMO = query.indexOf("FROM "+ module.basetable);
			query = query.replace(0, indexOfMO, "SELECT count(" + module.basetable +"."+ module.baseColumns.get(0) + ") ");
		}
		return query;
	}

	public void setPreparedStatementValues(PreparedStatement ps, int unionQueryCount) throws Exception {
		// Binds filters "1".."n" to consecutive placeholders, repeated unionQueryCount times
		// because the filtered inventory text appears once per union part; e.g. 2 filters and 2
		// parts bind indexes 1-4 as f1, f2, f1, f2. Numeric filters use setLong, so their value
		// must parse as a long.
		if(filtersMap != null && !filtersMap.isEmpty()) {
			Map filterValues = (Map)filtersMap.get("values");
			Map typesMap = (Map)filtersMap.get("types");
			Integer index = 1;
			int numOfFilters = filterValues.size();
			for(int j = 0 ; j< unionQueryCount ; j++) { 
				for(Integer i = 1; i <= numOfFilters; i++ ) { 
					String filterValue = filterValues.get(i.toString()).toString();
					if((boolean) typesMap.get(i.toString())) {
						ps.setLong(index, Long.parseLong(filterValue));
					} else {
						ps.setString(index, filterValue);
					}
					index++;
				}
			}       	
		}
	}

	private StringBuffer addLimitToInventoryQuery(StringBuffer inventoryDataQuery) { 
		// Page p with totalrows r skips (p-1)*r rows, e.g. page 3 at 50 gives offset 100; SQL
		// Server gets OFFSET/FETCH NEXT, other databases LIMIT/OFFSET.
		if(paginationProps != null && !getOnlyModelData) {
			int page = Integer.parseInt(paginationProps.getOrDefault("page", "1")+"");
			int rows = Integer.parseInt(paginationProps.get("totalrows")+"");
			int offset = (page - 1)*rows;
			if(PureServerUtils.getDatabaseName().equals("MSSQL")) {
				inventoryDataQuery.append(" OFFSET ");
                inventoryDataQuery.append(offset);
                inventoryDataQuery.append(" ROWS FETCH NEXT ");
                inventoryDataQuery.append(rows);
                inventoryDataQuery.append(" ROWS ONLY ");
			} else {
                inventoryDataQuery.append(" LIMIT ");
                inventoryDataQuery.append(rows);
                inventoryDataQuery.append(" OFFSET ");
                inventoryDataQuery.append(offset);
			}
		}
		return inventoryDataQuery;
	}

	/**
	 * Fills headers with group-by titles first, then the columns of headerSequence in order, and
	 * returns groupHeader, totalColumns and deviceNameIndex. Errors are logged and can leave the
	 * map partly filled.
	 */
	public Map initHeader(String moduleId, String headerSequence) {
		Map toRet = new HashMap();
		try {
		int totalColumns = 0, deviceNameIndex = -1;
		if(groupByDisplayNames != null && !groupByDisplayNames.isEmpty()) {
			for(Object displayname : groupByDisplayNames) {
				totalColumns = totalColumns + 1;
				for(Object id : groupByIdVsColName.keySet()) {
					// When any group-by entry is component 1's DISPLAYNAME, deviceNameIndex takes
					// the header position before this title is added.
					if(id.toString().equals("1") && groupByIdVsColName.get(id).toString().equals("DISPLAYNAME")) {
						deviceNameIndex = headers.size();
						break; 
					}
				}
				headers.add(NmsUtil.GetString(displayname.toString()));
			}
		}
		List groupingHeaders = new ArrayList();
		if(headerSequence != null && !headerSequence.isEmpty()) {
			List headerSeq = APIUtil.getInstance().JSONArrayToList(new JSONArray(headerSequence));
			for(Object headersMap : headerSeq) {
				String tableId = ((Map)headersMap).get("tableId").toString();
				String columnName = ((Map)headersMap).get("value").toString();
				if(tableId.equals("1") && columnName.equals("DISPLAYNAME") && deviceNameIndex == -1) {
					deviceNameIndex = headers.size();
				}
				// Display names are resolved through a fresh getModuleData call that also adds the
				// 1000/1001 monitor pseudo-components; it runs once per header entry.
				Module moduleWithPerfData = new Module();
				getModuleData(moduleId, null, moduleWithPerfData);
				Map<Integer, Component> componentData = moduleWithPerfData.componentData;
				if(componentData.containsKey(Integer.parseInt(tableId))
						&& componentData.get(Integer.parseInt(tableId)).inventoryData.containsKey(columnName)) {
					String displayName = componentData.get(Integer.parseInt(tableId)).inventoryData.get(columnName).displayName;
					// Columns already shown as group-by titles are not repeated. Performance
					// monitors of modules 1 and 2 expand to Min, Max and Avg headers plus a group
					// header spanning 3 columns, though totalColumns grows by 1; Total Utilization
					// is a single column.
					if(!groupByDisplayNames.contains(displayName)) {
						totalColumns = totalColumns + 1;
						String translatedName = NmsUtil.GetString(displayName);
						if((moduleId.equals("1")
								|| moduleId.equals("2") ) 
								&& tableId.equals("1000") && !displayName.equals("Total Utilization")) {
							Map eachHeader = new HashMap();
							eachHeader.put("startColumnName", translatedName + " $-$Min");
							eachHeader.put("numberOfColumns", "3");
							eachHeader.put("titleText", translatedName);
							groupingHeaders.add(eachHeader);
							headers.add(translatedName + " $-$Min");
							headers.add(translatedName + " $-$Max");
							headers.add(translatedName + " $-$Avg");
						} else {
							headers.add(translatedName );
						}
					}
				} else {
					OpManagerLogger.printLog(3,"Column Name not found in the inventory Properties Object , hence not adding in headers : ");
				}
			}
		}
		toRet.put("groupHeader", groupingHeaders);
		toRet.put("totalColumns", totalColumns);
		toRet.put("deviceNameIndex", deviceNameIndex);
		} catch(Exception ex) {
			OpManagerLogger.printErr(4, "Exception in init Header", ex);
		}
		return toRet;
	}

	public List getHeaders() {
		return headers;
	}

	/**
	 * Records each header's type once, under its translated key. Custom-function columns
	 * TIMESTAMP, MAPPOSITION and READABLETIMEFORMAT get -9 (java.sql.Types.NVARCHAR); others go
	 * through getType.
	 */
	private void addToHeaderKeyVsTypeMap(Map headerKeyVsTypeMap, String key, int type ) {
		if(headerKeyVsTypeMap != null && !headerKeyVsTypeMap.containsKey(NmsUtil.GetString(key))) {
			if(customFunctions.containsKey(key)) {
				InventoryProperties inventoryProperties = customFunctions.get(key);
				if(inventoryProperties.isCustomFunction) {
					switch(inventoryProperties.functionName) {
					case "TIMESTAMP" :  
					case "MAPPOSITION" : 
					case "READABLETIMEFORMAT" : type = -9;
					break;
					}
				} else {
					type = getType(key, type);
				}
			} else {
				type = getType(key, type);
			}
			headerKeyVsTypeMap.put(NmsUtil.GetString(key), type);
		}
	}

	/**
	 * Listed status-style translation keys are reported as -9 (NVARCHAR) and NBARTimeOut as 4
	 * (INTEGER); any other key keeps the database type passed in.
	 */
	private int getType(String key, int type) {
		switch(key) {
		case "webclient.topo.actions.deviceinfo.status" :
		case "webclient.report.intf.state" : 
		case "opm.advrep.switchstatus" :
		case "opm.advrep.switchstate" : 
		case "opm.advrep.switchrole" : 
		case "webclient.map.view.adminstat" : 
		case "opstor.inventory.operationalstatus" : 
		case "opm.advreports.pdStatus" :
		case "opm.advreports.pdState" : 
		case "webclient.admin.url.form" : 
		case "webclient.alarm.severity" :
		case "opm.advreports.deviceStatus" :
		case "opm.advreports.deviceState" :
		case "opm.advreports.state" :
			type = -9; break;
		case "NBARTimeOut" :
			type = 4; break;
		}
		return type;
	}
}
