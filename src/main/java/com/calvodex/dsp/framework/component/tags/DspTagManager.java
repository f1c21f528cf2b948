package com.calvodex.dsp.framework.component.tags;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.framework.constants.LoggerConstants;
import com.calvodex.dsp.framework.exceptions.DspException;
import com.calvodex.dsp.framework.exceptions.errorcodes.TagError;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * DspTagManager deals with the creating, editing, deleting of custom tags, it also holds the Constants for Tags like limit of custom tags and
 * custom Tag group Id.
 *
 */
public class DspTagManager {

    private static Logger logger = Logger.getLogger(LoggerConstants.DSP_FRAMEWORK_LOGGER.getValue());
    /**
     * These fields are set once, when the singleton is built. A later change to CUSTOM_TAG_LIMIT
     * is not seen by this instance. A non-numeric limit makes parseInt throw, and getInstance then
     * fails.
     */
    private Long customTagGroupId = DBObjectUtil.getUVHValues("DspTagGroups", "DspTagGroups:TAG_GROUP_ID:4");
    private int customTagLimit = Integer.parseInt((String) CommonUtil.getSystemParam("CUSTOM_TAG_LIMIT").get());
    AdapterI18NBase rb = I18NUtils.getInstance();

    //Singleton implementation of DspTagManager
    private static volatile DspTagManager instance = null;

    private DspTagManager() {
    }

    /**
     * Double-checked locking. The volatile field keeps other threads from seeing a partly built
     * instance.
     */
    public static DspTagManager getInstance() {
        if (null == instance) {
            synchronized (DspTagManager.class) {
                if (null == instance) {
                    instance = new DspTagManager();
                }
            }
        }
        return instance;
    }

    public Long getCustomTagGroupId() {
        return customTagGroupId;
    }

    public int getCustomTagLimit() {
        return customTagLimit;
    }

    /**
     *Adds the new Tag into DB
     * @param tagName
     * @return HashMap of Tag details, and info about the process (success or failure cause)
     */
    public HashMap<Object, Object> addTagToDB(String tagName) {
        // The public overloads always use the custom tag group. Filter data is reloaded after
        // every call, whether or not it succeeded.
        HashMap<Object, Object> resultMap = addTagToDB(tagName, customTagGroupId);
        resultMap.put("TAG_FILTER_DATA", getTagFilterData());
        return resultMap;
    }

    /**
     *It updates the existing tag in DB
     * @param tagId
     * @param tagName
     * @return HashMap of Tag details, and info about the process (success or failure cause)
     */
    public HashMap<Object, Object> editTagInDB(Long tagId, String tagName) {
        HashMap<Object, Object> resultMap = editTagInDB(tagId, tagName, customTagGroupId);
        resultMap.put("TAG_FILTER_DATA", getTagFilterData());
        return resultMap;
    }

    /**
     *It deletes the provided Tag from the DB
     * @param tagId
     * @return HashMap of Tag details, and info about the process (success or failure cause)
     */
    public HashMap<Object, Object> deleteTagFromDB(Long tagId) {
        HashMap<Object, Object> resultMap = deleteTagFromDB(tagId, customTagGroupId);
        resultMap.put("TAG_FILTER_DATA", getTagFilterData());
        return resultMap;
    }

    /**
     * Returns TagDetails from getTagGroupDetails() combined with Custom Tag Limit
     * @return tag Details as JSONObject
     */
    public JSONObject getTagFilterData() {
        JSONObject returnJsonObject = new JSONObject();
        // getInstance() returns this same singleton, so this matches calling the methods on this.
        returnJsonObject.put("TAG_GROUP_DETAILS", DspTagManager.getInstance().getTagGroupDetails());
        returnJsonObject.put("CUSTOM_TAG_LIMIT", DspTagManager.getInstance().getCustomTagLimit());
        return returnJsonObject;
    }

    /**
     * Gets Tag Details from DB, which are grouped by Tag group and Tag
     * @return HashMap Containing Tag Details,
     * An Example: 
        {5=
           { TAG_GROUP_NAME=Custom Tags, 
             TAG_GROUP_ID=5, 
             TAG_GROUP_DESCRIPTION=Custom Tags group, 
             tagListMap=
              {1={TAG_ID=1, 
                  IS_DEFAULT=null, 
                  TAG_GROUP_ID=5, 
                  TAG_NAME=testtag, 
                  TAG_DESCRIPTION=customtag}, 
              2={TAG_ID=2, 
                 IS_DEFAULT=null, 
                 TAG_GROUP_ID=5, 
                 TAG_NAME=testtag2, 
                 TAG_DESCRIPTION=customtag}}, 
             IS_DEFAULT=false}}
     */
    public HashMap<Long,HashMap<String,Object>> getTagGroupDetails() {
        HashMap<Long,HashMap<String,Object>> tagGroupDetails = new HashMap<Long,HashMap<String,Object>>();
        SelectQuery query = new SelectQueryImpl(new Table("DspTagGroups"));
        query.addJoin(new Join("DspTagGroups", "DspTags", new String[]{"TAG_GROUP_ID"}, new String[]{"TAG_GROUP_ID"}, 1));
        query.addSelectColumn(Column.getColumn(null, "*"));
        try {
            DataObject dataObject = CommonUtil.getCachedPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Iterator<Row> groupIter = dataObject.getRows("DspTagGroups");
                while (groupIter.hasNext()) {
                    Row groupRow = groupIter.next();
                    HashMap<String, Object> tagGroup = new HashMap<String, Object>();
                    tagGroup.put("TAG_GROUP_ID", groupRow.get("TAG_GROUP_ID"));
                    // Group and tag names and descriptions go through rb.getString, so the stored
                    // values are used as i18n keys.
                    tagGroup.put("TAG_GROUP_NAME", rb.getString((String) groupRow.get("TAG_GROUP_NAME")));
                    tagGroup.put("TAG_GROUP_DESCRIPTION", rb.getString((String) groupRow.get("TAG_GROUP_DESCRIPTION")));
                    tagGroup.put("IS_DEFAULT", groupRow.get("IS_DEFAULT"));
                    HashMap<Long,HashMap<String, Object>> tagListMap = new HashMap<Long,HashMap<String, Object>>();
                    // Picks this group's tags from the already loaded DataObject, so no further
                    // query is run per group.
                    Iterator<Row> tagIter = dataObject.getRows("DspTags", new Criteria(new Column("DspTags", "TAG_GROUP_ID"), tagGroup.get("TAG_GROUP_ID"), 0));
                    while (tagIter.hasNext()) {
                        Row tagRow = tagIter.next();
                        HashMap<String, Object> tag = new HashMap<String, Object>();
                        tag.put("TAG_ID", tagRow.get("TAG_ID"));
                        tag.put("TAG_NAME", rb.getString((String) tagRow.get("TAG_NAME")));
                        tag.put("TAG_DESCRIPTION", rb.getString((String) tagRow.get("TAG_DESCRIPTION")));
                        tag.put("TAG_GROUP_ID", tagRow.get("TAG_GROUP_ID"));
                        tag.put("IS_DEFAULT", tagRow.get("IS_DEFAULT"));
                        tagListMap.put(tagRow.getLong("TAG_ID"),tag );
                    }
                    tagGroup.put("tagListMap", tagListMap);
                    tagGroupDetails.put((Long)tagGroup.get("TAG_GROUP_ID"), tagGroup);
                }
            }
        } catch (DataAccessException ex) {
            // On a read failure the map built so far is returned, which may be empty. Callers get
            // no error.
            logger.log(Level.SEVERE, "Error while getting tag details drom DB", ex);
        }
        return tagGroupDetails;
    }

    /**
     *Does a basic validations before inserting and updating Tags
     * @param tagId
     * @param tagName
     * @return by Side effect - throws DspException if there is any validation error
     * @throws DspException If the provided tag is invalid 
     * @throws DataAccessException 
     */
    private boolean validateTag(Long tagId, String tagName) throws DspException, DataAccessException {
        // A blank or whitespace-only name is rejected. A name that passes is stored untrimmed.
        if (tagName == null || tagName.trim().equals("")) {
            throw new DspException(TagError.TAG_NAME_EMPTY.getError(), "dsp.tag.name.empty");
        }
        DataObject dataObject = CommonUtil.getPersistence().get("DspTags", new Criteria(new Column("DspTags", "TAG_NAME"), tagName, 0));
        // Only an exact name match counts, and only the first matching row is checked. A tag may
        // keep its own name on edit. On add, tagId is null, so any existing match throws. The
        // method never returns false.
        if (!dataObject.isEmpty() && !dataObject.getFirstRow("DspTags").getLong("TAG_ID").equals(tagId)) {
            throw new DspException(TagError.TAG_NAME_ALREADY_EXIST.getError(), "dsp.tag.already_exists");
        }
        return true;
    }

    /**
     * It first validates the provided tag and adds it into the DB
     * @param tagName
     * @param tagGroupId
     * @return HashMap of Tag details, and info about the process (success or failure cause)
     */
    private HashMap<Object, Object> addTagToDB(String tagName, Long tagGroupId) {
        HashMap<Object, Object> resultMap = new HashMap<Object, Object>();
        // status starts as false, so every exception path reports failure. The literal messages
        // are i18n keys.
        resultMap.put("status", false);
        try {
            validateTag(null, tagName);
            DataObject dataObject = new WritableDataObject();
            Row row = new Row("DspTags");
            row.set("TAG_NAME", tagName);
            row.set("TAG_GROUP_ID", tagGroupId);
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
            // TAG_ID is read from the row only after the add.
            resultMap.put("TAG_ID", row.get("TAG_ID"));
            resultMap.put("status", true);
            resultMap.put("message", "dsp.tag.added_successfully");
            logger.log(Level.INFO, "New Custom Tag has been created");
        } catch (DspException ex) {
            resultMap.put("message", ex.getMessage());
            logger.log(Level.WARNING, "Error while trying to create tag" , ex);
        } catch (DataAccessException ex) {
            resultMap.put("message", "dsp.tag.failed_to_add");
            logger.log(Level.SEVERE,"Error while trying to create tag" , ex);
        }
        return resultMap;
    }

    /**
     * It first validates the provided tag and updates it in the DB
     * @param tagId
     * @param tagName
     * @param tagGroupId
     * @return HashMap of Tag details, and info about the process (success or failure cause)
     */
    private HashMap<Object, Object> editTagInDB(Long tagId, String tagName, Long tagGroupId) {
        HashMap<Object, Object> resultMap = new HashMap<Object, Object>();
        resultMap.put("status", false);
        try {
            // If no tag has this ID, nothing is changed and status stays false with no message.
            DataObject dataObject = CommonUtil.getPersistence().get("DspTags", new Criteria(new Column("DspTags", "TAG_ID"), tagId, 0));
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("DspTags");
                // The default-tag check runs before name validation, so a default tag always
                // reports this error first.
                if (row.getBoolean("IS_DEFAULT")) {
                    throw new DspException(TagError.DEFAULT_TAG_CANNOT_BE_EDITED.getError(), "dsp.tag.cannot_edit_default");
                }
                String oldTagName = row.getString("TAG_NAME");
                // oldTagName is put in the map before validation, so it is present even if
                // validation fails.
                resultMap.put("oldTagName", oldTagName);
                validateTag(tagId, tagName);
                row.set("TAG_NAME", tagName);
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
                resultMap.put("TAG_ID", row.get("TAG_ID"));
                resultMap.put("status", true);
                resultMap.put("message", "dsp.tag.updated_successfully");
                logger.log(Level.INFO, "Tag ("+tagId+") has been edited");
            }
        } catch (DspException ex) {
            resultMap.put("message", ex.getMessage());
            logger.log(Level.WARNING, "Error while trying to edit tag", ex);
        } catch (DataAccessException ex) {
            resultMap.put("message", "dsp.tag.failed_to_update");
            logger.log(Level.SEVERE, "Error while trying to edit tag", ex);
        }
        return resultMap;
    }

    /**
     * It first checks that the provided tag is not a default tag and if so, it gets deleted from the DB
     * @param tagId
     * @param tagGroupId
     * @return HashMap of Tag details, and info about the process (success or failure cause)
     */
    private HashMap<Object, Object> deleteTagFromDB(Long tagId, Long tagGroupId) {
        HashMap<Object, Object> resultMap = new HashMap<Object, Object>();
        resultMap.put("status", false);
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("DspTags", new Criteria(new Column("DspTags", "TAG_ID"), tagId, 0));
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("DspTags");
                // The name is read before the row is deleted, so it can be returned to the caller.
                String tagName = row.getString("TAG_NAME");
                if (row.getBoolean("IS_DEFAULT")) {
                    throw new DspException(TagError.DEFAULT_TAG_CANNOT_BE_DELETED.getError(), "dsp.tag.cannot_delete_default");
                }
                // deleteRow only marks the row in the DataObject. The update call below is what
                // removes it from the database.
                dataObject.deleteRow(row);
                CommonUtil.getPersistence().update(dataObject);
                resultMap.put("status", true);
                resultMap.put("message", "dsp.tag.deleted_successfully");
                resultMap.put("tagName", tagName);
                logger.log(Level.INFO, "Tag ("+tagId+") has been deleted");
            }
        } catch (DspException ex) {
            resultMap.put("message", ex.getMessage());
            logger.log(Level.WARNING, "Error while trying to delete tag", ex);
        } catch (DataAccessException ex) {
            resultMap.put("message", "dsp.tag.failed_to_delete");
            logger.log(Level.SEVERE, "Error while trying to delete tag", ex);
        }
        return resultMap;
    }
}
