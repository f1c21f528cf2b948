/*
 * Groups the dashboard table and column names as string constants, one nested class per table,
 * each with a TABLE name and its column names. DashboardWidgetsCache writes the same table and
 * column names as literals instead of using these constants, so renaming one here does not change
 * the queries there.
 */
package com.calvodex.itsf.common.dashboard.constants;

public class TableNameConstants
{

	/**
	 * The table and HEADER_WIDGET_ID names here are the ones DashboardWidgetsCache filters on when
	 * loading header details.
	 */
	public final class DASHBOARDHEADERWIDGETDETAILS 
	{
		public static final String TABLE = "DashboardHeaderWidgetDetails";
		public static final String HEADER_WIDGET_ID = "HEADER_WIDGET_ID";
		public static final String DISPLAY_NAME_KEY = "DISPLAY_NAME_KEY";
		public static final String DESCRIPTION = "DESCRIPTION";
		public static final String WIDGET_NAME = "WIDGET_NAME";
		public static final String FORMATTER_CLASS = "FORMATTER_CLASS";
	}
	
	/**
	 * Uses the same HEADER_WIDGET_ID column name as the details table, plus a QUERY_ID column.
	 */
	public class DASHBOARDHEADERWIDGETGRAPHS
	{
		public static final String TABLE = "DashboardHeaderWidgetGraphs";
		public static final String HEADER_WIDGET_ID = "HEADER_WIDGET_ID";
		public static final String QUERY_ID = "QUERY_ID";
		public static final String GRAPH_TYPE = "GRAPH_TYPE";
		public static final String GRAPH_COLOUR = "GRAPH_COLOUR";
		public static final String SHOW_LEGEND = "SHOW_LEGEND";
		public static final String XCOLUMN = "XCOLUMN";
		public static final String YCOLUMN = "YCOLUMN";
		public static final String XLABEL = "XLABEL";
		public static final String YLABEL = "YLABEL";
	}
	
	/**
	 * Also keyed by the HEADER_WIDGET_ID column name, with its own ICON_ID and a PRIORITY column.
	 */
	public class DASHBOARDHEADERWIDGETDYNAMICICONS
	{
		public static final String TABLE = "DashboardHeaderWidgetDynamicIcons";
		public static final String ICON_ID = "ICON_ID";
		public static final String HEADER_WIDGET_ID = "HEADER_WIDGET_ID";
		public static final String ICON_CLASS = "ICON_CLASS";
		public static final String ERROR_CLASS = "ERROR_CLASS";
		public static final String QUERY_ID = "QUERY_ID";
		public static final String MESSAGE_FORMATER = "MESSAGE_FORMATER";
		public static final String PRIORITY = "PRIORITY";
		public static final String IS_DEFAULT = "IS_DEFAULT";
	}
	
	/**
	 * Shares the HEADER_WIDGET_ID and QUERY_ID column names with the graphs table.
	 */
	public class DASHBOARDHEADERWIDGETDATA
	{
		public static final String TABLE = "DashboardHeaderWidgetData";
		public static final String HEADER_WIDGET_ID = "HEADER_WIDGET_ID"; 
		public static final String QUERY_ID = "QUERY_ID"; 
		public static final String COMPARISON_AVAILABLE = "COMPARISON_AVAILABLE";
		public static final String COMPARISON_RANGE = "COMPARISON_RANGE";
		public static final String REDIRECT_LINK = "REDIRECT_LINK";
		public static final String REDIRECT_LINK_TEXT = "REDIRECT_LINK_TEXT";
	}
	
	/**
	 * getComponentNameFromDB filters on COMPONENT_ID and reads CLIENT_COMPONENT_NAME from this
	 * table.
	 */
	public class DASHBOARDCOMPONENTCLIENTEMBERCOMPONENT
	{
		public static final String TABLE = "DashboardComponentClientEmberComponent";
		public static final String COMPONENT_ID = "COMPONENT_ID"; 
		public static final String CLIENT_COMPONENT_NAME = "CLIENT_COMPONENT_NAME";
	}

	/**
	 * getWidgetDetailsFromDB filters on WIDGET_ID; GRAPH_ID is also a column of the body widget
	 * graphs table.
	 */
	public class DASHBOARDBODYWIDGETS
	{
		public static final String TABLE = "DashboardBodyWidgets";
		public static final String WIDGET_ID = "WIDGET_ID";
		public static final String NAME = "NAME";
		public static final String DESCRIPTION = "DESCRIPTION";
		public static final String GRAPH_ID = "GRAPH_ID";
		
	}
	
	public class DASHBOARDBODYWIDGETGRAPHS
	{
		public static final String TABLE = "DashboardBodyWidgetGraphs";
		public static final String GRAPH_ID = "GRAPH_ID";
		public static final String QUERY_ID = "QUERY_ID";
		public static final String XCOLUMN = "XCOLUMN";
		public static final String YCOLUMN = "YCOLUMN";
		public static final String XLABEL = "XLABEL";
		public static final String YLABEL = "YLABEL";
		
	}


	public class DASHBOARDQUERIES
	{
		/**
		 * Spelled with a capital B, unlike the other table names, and must be kept exactly as
		 * written.
		 */
		public static final String TABLE = "DashBoardQueries";
		public static final String ID = "ID";
		public static final String SQL_TYPE = "SQL_TYPE";
	}
	
	public class DASHBOARDSQLQUERYHANDLER
	{
		public static final String TABLE = "DashboardSQLQueryHandler";
		/**
		 * The ID constant holds the column name UID, not ID.
		 */
		public static final String ID = "UID";
		public static final String SQL_TYPE = "SQL_TYPE";
		/**
		 * SQL_TYPE is the key getSQLHandlerInstancefromDB filters on, and HANDLER_CLASS holds the
		 * class name it passes to Class.forName.
		 */
		public static final String HANDLER_CLASS = "HANDLER_CLASS";
	}
	
	public class DASHBOARDDBQUERIES
	{
		public static final String TABLE= "DashboardDBQueries";
		public static final String QUERY_ID = "QUERY_ID";
		public static final String QUERY_HANDLER_CLASS = "QUERY_HANDLER_CLASS";
	}
	
	public class DASHBOARDWIDGETVSPARAMS
	{
		public static final String TABLE= "DashboardWidgetVsParams";
		public static final String PARAM_ID= "PARAM_ID";
		public static final String COMPONENT_ID = "COMPONENT_ID";
		public static final String PARAM_NAME = "PARAM_NAME";
		public static final String PARAM_VALUE = "PARAM_VALUE";
		public static final String PARAM_PREFIX = "PARAM_PREFIX";
		public static final String PARAM_TYPE = "PARAM_TYPE";
		public static final String TARGET ="TARGET";
		public static final String TRANSFORM_METHOD = "TRANSFORM_METHOD";
	}
}
