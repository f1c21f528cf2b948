/*
 * Keeps the tables, search column maps and caches for custom log formats in step as formats are
 * added, deleted or updated. An add writes either FormatDetails and FormatFields rows (file import
 * formats) or Search_LogTypes and Search_FormatFields rows (other formats). It then registers the
 * field list with LuceneUtil and persists the rows. After that it notifies the field caches, the
 * archive manager and the collector, and writes an audit entry. A delete removes rows by format
 * name, clears the same maps and caches, and deletes the format's XML file. An update only
 * refreshes FieldConstants and audits.
 */
package com.calvodex.ela.server.customparser;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.la.LuceneUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sa.server.lc.FieldRepository;
import com.adventnet.sa.server.parser.DbUtil;
import com.calvodex.ads.fw.common.logtypefields.LogType;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ela.server.archive.formats.ArchiveFormatsManager;
import com.calvodex.ela.server.archive.formats.FormatDetailsCache;
import com.calvodex.ela.server.common.device.DeviceCache;
import com.calvodex.ela.server.correlation.common.constants.FieldConstants;
import com.calvodex.ela.server.fields.LogtypeFieldValueProvider;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry;
import com.calvodex.ela.server.technician.audit.ELATechnicianAuditEntry.AuditActions;
import com.calvodex.itsf.common.logformats.adapter.LogFormatAdapter;
import com.calvodex.itsf.common.logformats.util.LogFormatUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ELALogFormatAdapter implements LogFormatAdapter {

	@Override
	public void onFormatAdd(LogType log, Collection<String> fields) throws DataAccessException {
		String formatName = log.getServerValue();
		String formatDisplayName = log.getName();

		DataObject dataObject  = new WritableDataObject();
		Long formatid = null;
		// This flag picks the table set used below, and it is passed negated to
		// ArchiveFormatsManager further down.
		boolean importType = LogFormatUtil.isFormatFileImportType(formatName);

		if(importType) {
			Row formatDetailsRow = new Row("FormatDetails");
			formatDetailsRow.set("FORMATNAME", formatName);
			formatDetailsRow.set("FORMATDESC",formatDisplayName);
			formatDetailsRow.set("ISTABLECREATED",Integer.valueOf("1"));
			dataObject.addRow(formatDetailsRow);
			// The FORMATID is read from the row just after this call. It is used for the field
			// rows and the format map before anything is persisted.
			DataAccess.generateValues(formatDetailsRow);

			formatid = (Long)formatDetailsRow.get("FORMATID");
			DbUtil.get_instance().addToFormatMap(formatid, formatName);

			// Each field gets its own FormatFields row, and every one of them carries the same
			// generated FORMATID.
			for (String field : fields){
				Row formatField = new Row("FormatFields");
				formatField.set("FORMATID",formatid);
				formatField.set("FIELDNAME",field);
				dataObject.addRow(formatField);
			}
		}
		else {

			Row searchLogType = new Row("Search_LogTypes");
			searchLogType.set("LOGTYPE", formatName);
			searchLogType.set("VIEW_NAME", formatDisplayName);
			dataObject.addRow(searchLogType);

			// With no fields, only the Search_LogTypes row is written.
			if(!fields.isEmpty()) {
				// For example, fields [src, dst] become "src,dst", and that same string is stored
				// in all three columns.
				String searchFields = String.join(",", fields);
				Row searchFormatField = new Row("Search_FormatFields");
				searchFormatField.set("LOGTYPE", formatName);
				searchFormatField.set("FORMAT_NAME", formatName);
				searchFormatField.set("VIEW_FIELDS",  searchFields);
				searchFormatField.set("INDEX_FIELDS", searchFields);
				searchFormatField.set("FIELDS",  searchFields);
				dataObject.addRow(searchFormatField);
			}
		}

		if(!fields.isEmpty()){
			ArrayList<String> fieldList = new ArrayList<>(fields);
			String key;
			// The map key is the generated id for import formats, for example "42", and the format
			// name for all others. onFormatDelete derives its key by the same rule.
			if(formatid != null) {
				key = formatid.toString();
			} else {
				key = formatName;
			}

			LuceneUtil.addAppToColsMap(key,fieldList);
			LuceneUtil.addViewColsMap(key, fieldList);
		}

		if(!dataObject.isEmpty()){
			CommonUtil.getPersistence().add(dataObject);
		}

		// These notifications run after the persistence add, so any refresh that reads the tables
		// sees the new rows.
		FieldConstants.getInstence().onFormatUpdate();
		LogtypeFieldValueProvider.onFormatUpdate();
		ArchiveFormatsManager.getInstance().addCustomFormat(log.getServerValue(),!importType);
		ELAClpAdapter.syncLogFormatsWithCollector(formatName, LCModifiedOperation.ADD);
		addAudit(AuditActions.ADD, Collections.singletonList(formatName));

	}

	@Override
	public void onFormatDelete(String formatName) throws DataAccessException {

		// Rows are removed from three tables, each by equality on the format name. A name with no
		// rows simply deletes nothing.
		Criteria deleteFormatCriteria = new Criteria(Column.getColumn("Search_FormatFields","LOGTYPE"),formatName,0);
		CommonUtil.getPersistence().delete(deleteFormatCriteria);
		String formatDetailsTable = "FormatDetails";
		String searchLogtypeTable = "Search_LogTypes";
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(formatDetailsTable,"FORMATNAME"), formatName, 0));
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(searchLogtypeTable,"LOGTYPE"), formatName, 0));
		LogtypeFieldValueProvider.onFormatUpdate();
		FieldConstants.getInstence().onFormatUpdate();
		addAudit(AuditActions.DELETE, Collections.singletonList(formatName));
		FieldRepository.get_instance().customFieldsUpdated(formatName);
		FormatDetailsCache.getInstance().updateFormatIdtoNameCache();
		// The id is looked up after the rows are deleted and the cache is refreshed. When DbUtil
		// returns null, the key falls back to the name, as in onFormatAdd.
		Long formatId = DbUtil.get_instance().getFormatId(formatName);
		String key;

		if(formatId != null) {
			key = formatId.toString();
		} else {
			key = formatName;
		}
		LuceneUtil.removeAppToColsMap(key);
		LuceneUtil.removeViewColsMap(key);
		ELAClpAdapter.syncLogFormatsWithCollector(formatName, LCModifiedOperation.DELETE);
		// The file removed is <log format path>/custom/<name from LogFormatUtil>.xml. File.delete
		// returns false when the file is absent, and that result is ignored.
		String customPath = com.adventnet.sa.server.util.CommonUtil.getLogFormatPath() + File.separator + "custom";
		new File(customPath, LogFormatUtil.fileNameWithoutExtForFormat(formatName) + ".xml").delete();
	}

	@Override
	public void onFormatUpdate(String formatName) throws DataAccessException {
		// Unlike add and delete, the tables, the LuceneUtil maps and the collector are left
		// untouched here.
		FieldConstants.getInstence().onFormatUpdate();
		addAudit(AuditActions.UPDATE, Collections.singletonList(formatName));
	}

	@Override
	public Collection<String> getDefaultAdsFieldName() {
		//Field to identify a log as ADS
		return Arrays.asList("LOGTYPE","MESSAGE");
	}

	@Override
	public Collection<String> getSyslogAdsFields() {
		// These are the six fixed syslog field names, returned as a fixed-size list.
		return Arrays.asList("HOSTID","TIME","HOSTNAME","SEVERITY",	"FACILITY",	"SOURCE");
	}

	@Override
	public void onDeviceLogTypeChange(Long deviceId) {
		DeviceCache.getInstance().updateDevice(deviceId);
	}

	@Override
	public String toLogFormatNameCaseConvention(String formatName) {
		// Returning formatName as it is.
		return formatName;
	}

	/**
	 * The message key is built from the action name, so ADD gives "AUDIT_ADD_CUSTOM_FORMAT". The
	 * names are comma-joined, and the entry is committed immediately.
	 */
	public static void addAudit(AuditActions auditAction, List<String> formatName){
		new ELATechnicianAuditEntry(ELATechnicianAuditEntry.AuditModules.CUSTOM_FORMAT,auditAction,
				"AUDIT_"+auditAction.name()+"_CUSTOM_FORMAT",String.join(",",formatName),
				"ads.technician_audit.success.message").commitEntry();
	}
}
