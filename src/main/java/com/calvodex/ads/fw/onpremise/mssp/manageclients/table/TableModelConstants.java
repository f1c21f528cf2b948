/*
 * Holds the JSON key strings shared by the client table's request, row and cell objects, grouped
 * by the object they appear in.
 */
package com.calvodex.ads.fw.onpremise.mssp.manageclients.table;

public class TableModelConstants {

	/**
	 * Row keys are sent with TABLENAME_PREFIX in front, and the same combined strings are the
	 * search IDs matched in addSearchCriteria.
	 */
	public static final class TableModel {
		public static final String TABLENAME_PREFIX = "FwMSSPClients_";
		public static final String PRODUCT_ID = "PRODUCT_ID";
		public static final String ACTIONS = "ACTIONS";
		public static final String NAME = "NAME";
		public static final String MAIL = "MAIL";
		public static final String URL = "URL";
		/**
		 * USERS and Users.SHOW_DROP_DOWN use the mixed case shown, unlike the other keys.
		 */
		public static final String USERS = "Users";
		public static final String STATUS = "STATUS";
		public static final String SERVER_NAME = "SERVER_NAME";
		public static final String PORT = "PORT";
		public static final String PROTOCOL = "PROTOCOL";
	}

	public static final class Request {
		public static final String STARTFROM = "STARTFROM";
		public static final String LIMIT = "LIMIT";	
	}	   

	public static final class Actions{
		public static final String EDIT_ENABLED = "EDIT_ENABLED";
		public static final String DELETE_ENABLED = "DELETE_ENABLED";
		public static final String MONITOR_ENABLED = "MONITOR_ENABLED";
		public static final String SHEET_ENABLED = "SHEET_ENABLED"; 	
	}

	public static final class URLObject{
		public static final String TEXT = "TEXT";
		public static final String TEXT_LINK = "TEXT_LINK";
		public static final String ON_HOVER = "ON_HOVER";	
	}

	public static final class Users{
		public static final String TEXT = "TEXT";
		public static final String SHOW_DROP_DOWN = "showDropDown";
		public static final String DATA = "DATA";	
	}

	/**
	 * STATUS_CODE is set only for non-delegated clients, and STATUS_TYPE only when the health
	 * lookup succeeds.
	 */
	public static final class STATUS{
		public static final String STATUS_MSG = "STATUS_MSG";
		public static final String STATUS_TYPE = "STATUS_TYPE";
		public static final String STATUS_CODE = "STATUS_CODE";
	}
	
}
