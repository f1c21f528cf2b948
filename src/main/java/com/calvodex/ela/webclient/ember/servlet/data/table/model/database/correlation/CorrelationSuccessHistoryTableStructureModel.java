/*
 * Produces extra, rule-specific column definitions for the correlation success history table.
 * customizeColumnDefinition reads the rule's CorrTableViewConfig rows, ordered by DISPLAY_ORDER
 * and joined to their condition fields and index fields, and turns each row into a fixed, pseudo,
 * exportable, non-sortable column. Fields that need a dropdown, or that are HOSTNAME, get a custom
 * HTML expression, while the rest get "{}". Columns are numbered upward from
 * getCustomColumnInsertionIndex, and any failure becomes status 7427.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.correlation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableColumnStructure;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureProviderImpl;
import com.calvodex.itsf.common.device.constants.DeviceSummaryConstants;
import com.calvodex.itsf.common.incident.workbench.util.AnalysisFieldDropdownUtil;

import java.util.Iterator;

import org.json.JSONArray;

public class CorrelationSuccessHistoryTableStructureModel extends ClientTableStructureProviderImpl {

	@Override
	protected Float getCustomColumnInsertionIndex()
	{
		// Custom columns are numbered from this value, so the first three get 4.0, 5.0 and 6.0.
		return 4F;
	}

	@SuppressWarnings("unchecked")
	protected JSONArray customizeColumnDefinition(TableUniqueIdentifier tableIdentifier, DataObject dataObject) throws BaseStatusCode
	{
		try
		{
			SelectQueryImpl configuredFields = new SelectQueryImpl(Table.getTable("CorrTableViewConfig"));
			// The first join matches view config to condition fields on FIELD_CONFIG_ID. The next
			// join maps CONDN_FIELD_ID to the index field's FIELD_ID to reach FIELD_INDEX_NAME.
			configuredFields.addJoin(new Join("CorrTableViewConfig", "CorrActionCondnFields", new String[]{"FIELD_CONFIG_ID"}, new String[]{"FIELD_CONFIG_ID"}, 1));
			configuredFields.addJoin(new Join("CorrActionCondnFields", "NoSqlIndexFields", new String[]{"CONDN_FIELD_ID"}, new String[]{"FIELD_ID"}, 1));

			// Only view rows of the rule named in the custom structure request are loaded.
			configuredFields.setCriteria(new Criteria(Column.getColumn("CorrTableViewConfig", "RULE_ID"), tableIdentifier.getCustomStructureRequest().getLong("RULE_ID"), 0));

			configuredFields.addSelectColumn(Column.getColumn("CorrTableViewConfig", "TABLE_VIEW_ID"));
			configuredFields.addSelectColumn(Column.getColumn("CorrTableViewConfig", "DISPLAY_NAME"));
			configuredFields.addSelectColumn(Column.getColumn("CorrTableViewConfig", "ACTION_CONFIG_ID"));
			configuredFields.addSelectColumn(Column.getColumn("CorrTableViewConfig", "FIELD_CONFIG_ID"));
			configuredFields.addSelectColumn(Column.getColumn("CorrTableViewConfig", "IS_RESOLVED"));

			configuredFields.addSelectColumn(Column.getColumn("CorrActionCondnFields", "FIELD_CONFIG_ID"));
			configuredFields.addSelectColumn(Column.getColumn("CorrActionCondnFields", "CONDN_FIELD_ID"));
			configuredFields.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_ID"));
			configuredFields.addSelectColumn(Column.getColumn("NoSqlIndexFields", "FIELD_INDEX_NAME"));

			// The ascending DISPLAY_ORDER sort fixes the order in which the loop hands out column
			// indices.
			configuredFields.addSortColumn(new SortColumn(Column.getColumn("CorrTableViewConfig", "DISPLAY_ORDER"), true));
			DataObject dobj = DBHandler.getPersistenceObject().get(configuredFields);
			// The loop walks the view config rows only and looks up each row's joined rows through
			// getRow.
			Iterator<Row> iterator = dobj.getRows("CorrTableViewConfig");
			JSONArray arr = new JSONArray();
			Long index = 0l;
			while (iterator.hasNext())
			{
				ClientTableColumnStructure properties = new ClientTableColumnStructure();
				Row row = iterator.next();
				// For example, FIELD_CONFIG_ID 12 and ACTION_CONFIG_ID 3 give the column "Field12"
				// in table "Action3", and the dropdown component id "Action3_Field12".
				properties.setColumnName("Field"+row.get("FIELD_CONFIG_ID"));
				properties.setColumnDisplayType("Fixed");
				properties.setColumnTableName("Action"+row.get("ACTION_CONFIG_ID"));
				String dispName = (String)row.get("DISPLAY_NAME");
				Boolean isResolved = (Boolean) row.get("IS_RESOLVED");
				// Without a condition row, the column gets neither a custom expression nor an HTML
				// flag here.
				Row fieldCondnRow = dobj.getRow("CorrActionCondnFields",row);
				if(fieldCondnRow != null) {
					Row fieldRow = dobj.getRow("NoSqlIndexFields",fieldCondnRow);
					// fieldName stays null when no index field row is joined, and it is passed on
					// as null to the dropdown checks.
					String fieldName = null;
					if(fieldRow!= null) 
					{
						fieldName = (String)fieldRow.get("FIELD_INDEX_NAME");
					}
					if(AnalysisFieldDropdownUtil.isFieldDropdownNeeded(fieldName) || "HOSTNAME".equals(fieldName))
					{
						JSONArray addDropdown =  null;
						// Only HOSTNAME gets the device summary dropdown content, and other
						// dropdown fields pass null for it.
						if("HOSTNAME".equals(fieldName)){
							addDropdown =  new JSONArray();
							addDropdown.put(DeviceSummaryConstants.getDeviceSummaryDropdownContent());	
						}
						
						properties.setCustomExpression(AnalysisFieldDropdownUtil.getCustomExpression(AnalysisFieldDropdownUtil.getComponentData(fieldName,properties.getColumnTableName()+"_"+properties.getColumnName(),true,false,".ELACorrelationTab .body-inner.no-top-menu",20,"#correlationReportsPane",-24,fieldName,row.get("ACTION_CONFIG_ID").toString(),null,addDropdown), true).toString());
						properties.setIsHtml(3);
					}
					else{
						// Fields without a dropdown get an empty JSON expression and HTML flag 0,
						// whereas dropdown fields get flag 3.
						properties.setCustomExpression("{}");
						properties.setIsHtml(0);
					}
				}

				// When IS_RESOLVED is true, DISPLAY_NAME is a resource key translated in the
				// request locale. A null IS_RESOLVED fails on unboxing and ends in the catch
				// below.
				if (isResolved)
				{
					dispName = I18N.getInstance().getBundle(tableIdentifier.getLocale()).getString(dispName);
				}
				properties.setDisplayName(dispName);
				// index advances once per row, so columns stay consecutive in display order.
				properties.setIndex(getCustomColumnInsertionIndex() + index++);
				properties.setIsIndicator(0);
				properties.setIsSortable(0);
				properties.setIsPseudo(Boolean.TRUE);
				properties.setIsExportable(Boolean.TRUE);
				arr.put(properties.getJSONObject());
			}
			return arr;
		}
		catch (Exception exp)
		{
			// Every exception, including a missing RULE_ID, is replaced by status 7427, and the
			// original exception is not attached.
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}
}
