/*
 * Holds JSON key names used in dashboard requests and the TAB_TYPES enum, whose constants carry
 * the int values 1 and 2.
 */
package com.calvodex.dsp.fileanalysis.component.dashboard;

public class DashboardConstants{
	public static final String DASHBOARD_NAME="DASHBOARD_NAME"; 	
	public static final String TAB_TYPE="tab_type";
	public static final String DASHBOARD_OBJECT="DASHBOARD_OBJECT";
	
	
	public enum TAB_TYPES{
		STORAGE(1),
		SECURITY(2);
		private final int value;
		TAB_TYPES(int value){
			this.value = value;
		}
		public int getValue(){
			return value;
		
		}
		
	}

}
