/*
 * Shared string constants for the dashboard: attribute keys, message-resource keys for widget text
 * and headings, and CSS class strings for widget tile icons. As interface fields they are
 * implicitly public, static and final.
 */
package com.calvodex.adssp.server.dashboard;

public interface DashboardConstants {

	public String DASHBOARD_PARAMS = "DASHBOARD_PARAMS";
	public String IS_RHS_HIDDEN = "IS_RHS_HIDDEN";
	public String CONTAINERS_DATA = "CONTAINERS_DATA";
	public String DASHBOARD_WIDGET_DATA = "DASHBOARD_WIDGET_DATA";
	public String DASHBOARD_WIDGET_DATA_COUNT = "DASHBOARD_WIDGET_DATA_COUNT";
		
	public String LICENSE_USER_WIDGET_DATA = "LICENSE_USER_WIDGET_DATA";
	/**
	 * The license and EMFA license widgets share this same text key and differ only in their
	 * heading keys and icons.
	 */
	public String LICENSE_USER_WIDGET_TEXT = "adssp.dashboard.widget.license_user_data.text";
	public String LICENSE_USER_WIDGET_HEADING = "adssp.dashboard.widget.license_user_data.heading";
	/**
	 * Icon values are space-separated CSS class lists, a base db_tile class plus a numbered tile
	 * variant.
	 */
	public String LICENSE_USER_WIDGET_ICON = "db_tile db-tile-3";
	
	public String LICENSE_USER_WIDGET_EMFA_DATA = "LICENSE_USER_WIDGET_EMFA_DATA";
	public String EMFA_LICENSE_USER_WIDGET_TEXT = "adssp.dashboard.widget.license_user_data.text";
	public String EMFA_LICENSE_USER_WIDGET_HEADING = "adssp.dashboard.widget.emfa_license_user_data.heading";
	public String EMFA_LICENSE_USER_WIDGET_ICON = "db_tile db-tile-7";
	
	public String ENROLL_USER_WIDGET_DATA = "ENROLL_USER_WIDGET_DATA";
	public String ENROLL_USER_WIDGET_TEXT = "adssp.dashboard.widget.enroll_user_data.text";
	public String ENROLL_USER_WIDGET_HEADING = "adssp.dashboard.widget.enroll_user_data.heading";
	public String ENROLL_USER_WIDGET_ICON = "db_tile db-tile-2";
	
	public String USER_ACCOUNT_WIDGET_DATA = "USER_ACCOUNT_WIDGET_DATA";
	public String USER_ACCOUNT_WIDGET_TEXT = "adssp.dashboard.widget.user_account_data.text";
	public String USER_ACCOUNT_WIDGET_HEADING = "adssp.dashboard.widget.user_account_data.heading";
	public String USER_ACCOUNT_WIDGET_ICON = "db_tile db-tile-1";
	
	/**
	 * These four keys carry no widget prefix, so any widget's text, icon, heading and content can
	 * be stored under the same names.
	 */
	public String WIDGET_TEXT = "WIDGET_TEXT";
	public String WIDGET_ICON = "WIDGET_ICON";
	public String WIDGET_HEADING = "WIDGET_HEADING";
	public String WIDGET_CONTENT = "WIDGET_CONTENT";
	
	public String NON_ENROLLED_USERS_COUNT = "NON_ENROLLED_USERS_COUNT";
	public String ENROLLED_USERS_COUNT = "ENROLLED_USERS_COUNT";
}
