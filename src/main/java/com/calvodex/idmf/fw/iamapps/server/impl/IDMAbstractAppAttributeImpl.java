/*
 * Reads and writes attribute definitions in the IDMFAttributes table for one directory type.
 * getDirectoryTypeId finds that type by looking up the IDMFDirectoryTypes row whose TAG_NAME
 * equals getDirectoryTagName(). Every read and the insert call it again to scope their queries by
 * DIRECTORY_TYPE_ID, so each of those calls costs an extra lookup. Every method catches and logs
 * its exceptions. Lookups then return null, or an empty object for the list, and writes do
 * nothing, so callers cannot tell a failure from a missing row.
 */
package com.calvodex.idmf.fw.iamapps.server.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMAppAttributeInterface;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This is the implementation of methods defined in {@link IDMAppAttributeInterface} interface
 */


public abstract class IDMAbstractAppAttributeImpl implements IDMAppAttributeInterface {
	
	private static final Logger LOGGER = Logger.getLogger(IDMAbstractAppAttributeImpl.class.getName());

	/**
	 * Returns the DIRECTORY_TYPE_ID of the first matching IDMFDirectoryTypes row, or null when no
	 * row has this tag name or the lookup throws.
	 */
	@Override
	public Long getDirectoryTypeId() {
		try {
			DataObject directoryTypesDO = DBUtil.getDataObject("IDMFDirectoryTypes", "TAG_NAME", getDirectoryTagName());
			if(!directoryTypesDO.containsTable("IDMFDirectoryTypes")){
				return null;
			}
			Row r = directoryTypesDO.getFirstRow("IDMFDirectoryTypes");
			return (Long)r.get("DIRECTORY_TYPE_ID");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception :: ", e);
		}
		return null;
	}

	/**
	 * Matches on both ATTRIBUTE_ID and the current directory type, so an id that belongs to
	 * another directory type yields null; the found row's columns come back as one JSON object.
	 */
	@Override
	public JSONObject getAttributeProps(Long attrId) {
		try {
			Criteria attributesCriteria = new Criteria(Column.getColumn("IDMFAttributes", "ATTRIBUTE_ID"), attrId, QueryConstants.EQUAL);
			DataObject attributesDO = CommonUtil.getPersistence().get("IDMFAttributes", attributesCriteria.and(new Criteria(Column.getColumn("IDMFAttributes", "DIRECTORY_TYPE_ID"), getDirectoryTypeId(), QueryConstants.EQUAL)));
			if(!attributesDO.containsTable("IDMFAttributes")){
				return null;
			}
			return JSONUtil.getTableFirstRowAsJSON(attributesDO, "IDMFAttributes");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting the attribute properties :: " + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Finds the attribute by ATTRIBUTE_NAME within the current directory type and returns the
	 * ATTRIBUTE_ID of the first match, or null when nothing matches or on error.
	 */
	@Override
	public Long getAttributeId(String attrName) {
		try {
			Criteria attributesCriteria = new Criteria(Column.getColumn("IDMFAttributes", "ATTRIBUTE_NAME"), attrName, QueryConstants.EQUAL);
			DataObject attributesDO = CommonUtil.getPersistence().get("IDMFAttributes", attributesCriteria.and(new Criteria(Column.getColumn("IDMFAttributes", "DIRECTORY_TYPE_ID"), getDirectoryTypeId(), QueryConstants.EQUAL)));
			if(!attributesDO.containsTable("IDMFAttributes")){
				return null;
			}
			Row attributeRow = attributesDO.getFirstRow("IDMFAttributes");
			return (Long)attributeRow.get("ATTRIBUTE_ID");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting an attribute's id :: " + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Builds a map from ATTRIBUTE_NAME to a localized label, with DISPLAY_NAME used as a key into
	 * the resource bundle rather than shown as is. Because put replaces, a repeated ATTRIBUTE_NAME
	 * keeps the label of the last row read. No rows, or an error, leave the object empty rather
	 * than null.
	 */
	@Override
	public JSONObject getAttributesList() {
		JSONObject attribList = new JSONObject();
		try {
			DataObject attributesDO = CommonUtil.getPersistence().get("IDMFAttributes", new Criteria(Column.getColumn("IDMFAttributes", "DIRECTORY_TYPE_ID"), getDirectoryTypeId(), QueryConstants.EQUAL));
			if(attributesDO.containsTable("IDMFAttributes")){
				ADSResourceBundle rb = I18N.getInstance().getBundle();
				Iterator<Row> attributesRowIterator = attributesDO.getRows("IDMFAttributes");
				while(attributesRowIterator.hasNext()){
					Row attributeRow = attributesRowIterator.next();
					attribList.put((String)attributeRow.get("ATTRIBUTE_NAME"), rb.getString((String)attributeRow.get("DISPLAY_NAME")));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting attributes list :: " + e.getMessage(), e);
		}
		return attribList;
	}

	/**
	 * property is a column name of IDMFAttributes: passing "DATA_TYPE" returns that column's value
	 * for the attribute. The result is null when the attribute is not in the current directory
	 * type.
	 */
	@Override
	public Object getAttributeProperty(Long attrId, String property) {
		try {
			Criteria attributesCriteria = new Criteria(Column.getColumn("IDMFAttributes", "ATTRIBUTE_ID"), attrId, QueryConstants.EQUAL);
			DataObject attributesDO = CommonUtil.getPersistence().get("IDMFAttributes", attributesCriteria.and(new Criteria(Column.getColumn("IDMFAttributes", "DIRECTORY_TYPE_ID"), getDirectoryTypeId(), QueryConstants.EQUAL)));
			if(!attributesDO.containsTable("IDMFAttributes")){
				return null;
			}
			Row attributeRow = attributesDO.getFirstRow("IDMFAttributes");
			return attributeRow.get(property);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting the attribute property :: " + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Each of the four fields is read with a null default, so a key absent from attrProps stores
	 * null in that column; DIRECTORY_TYPE_ID is always taken from getDirectoryTypeId and never
	 * from attrProps.
	 */
	@Override
	public void addAttribute(JSONObject attrProps) {
		try {
			Persistence persistence = CommonUtil.getPersistence();
			DataObject attributeDO = persistence.constructDataObject();
			Row attributeRow = new Row("IDMFAttributes");
			attributeRow.set("DISPLAY_NAME", attrProps.optString("DISPLAY_NAME", null));
			attributeRow.set("ATTRIBUTE_NAME", attrProps.optString("ATTRIBUTE_NAME", null));
			attributeRow.set("DATA_TYPE", attrProps.optString("DATA_TYPE", null));
			attributeRow.set("OBJECT_TYPE", attrProps.optString("OBJECT_TYPE", null));
			attributeRow.set("DIRECTORY_TYPE_ID", getDirectoryTypeId());
			attributeDO.addRow(attributeRow);
			persistence.add(attributeDO);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while adding an attribute :: " + e.getMessage(), e);
		}
	}

	/**
	 * Unlike the reads above, the row is found by ATTRIBUTE_ID alone, without the directory type.
	 */
	@Override
	public void updateAttribute(Long attrId, JSONObject attrProps) {
		try {
			Persistence persistence = CommonUtil.getPersistence();
			Criteria attributeCriteria = new Criteria(Column.getColumn("IDMFAttributes", "ATTRIBUTE_ID"), attrId, QueryConstants.EQUAL);
			DataObject attributeDO = persistence.get("IDMFAttributes", attributeCriteria);
			if(attributeDO.containsTable("IDMFAttributes")){
				Row attributeRow = attributeDO.getFirstRow("IDMFAttributes");
				// All three columns are overwritten, so a key missing from attrProps sets its
				// column to null instead of keeping the stored value; OBJECT_TYPE and
				// DIRECTORY_TYPE_ID stay as stored.
				attributeRow.set("DISPLAY_NAME", attrProps.optString("DISPLAY_NAME", null));
				attributeRow.set("ATTRIBUTE_NAME", attrProps.optString("ATTRIBUTE_NAME", null));
				attributeRow.set("DATA_TYPE", attrProps.optString("DATA_TYPE", null));
				// The row is marked as updated in the DataObject before persistence.update writes
				// the DataObject back.
				attributeDO.updateRow(attributeRow);
				persistence.update(attributeDO);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while updating an attribute :: " + e.getMessage(), e);
		}
	}

	@Override
	public void deleteAttribute(Long attrId) {
		try {
			Criteria attributeCriteria = new Criteria(Column.getColumn("IDMFAttributes", "ATTRIBUTE_ID"), attrId, QueryConstants.EQUAL);
			// Deletes by ATTRIBUTE_ID alone, with the target table taken from the criteria's
			// column; the directory type is not checked.
			CommonUtil.getPersistence().delete(attributeCriteria);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while deleting an attribute :: " + e.getMessage(), e);
		}
	}

}
