/*
 * Names the widget menu actions and, when the enum initializes, loads each one's MENU_ID from the
 * ADSMenu row with the same NAME. A failed lookup is printed and leaves menuId null.
 */
package com.calvodex.ela.server.dashboard.constants;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public enum DashboardWidgetMenus {
	EDIT_WIDGET("EditWidget"),
	DELETE_WIDGET("DeleteWidget"),
	GO_TO_REPORT("goToReport");
	
	 Long menuId;
	 String name;
	 public Long getMenuId() {
		return menuId;
	}
	public String getName() {
		return name;
	}
	private DashboardWidgetMenus(String name) {
		this.name = name;
		Criteria criteriaForName = new Criteria(Column.getColumn("ADSMenu", "NAME"), name, 0);
		DataObject dataObjectForTable;
		try {
			dataObjectForTable = PersistenceDBUtil.getPersistenceLite().get("ADSMenu", criteriaForName);
			// getRow gives the first ADSMenu row of the result.
			Row row = dataObjectForTable.getRow("ADSMenu");
			this.menuId = (Long) row.get("MENU_ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	 
}
