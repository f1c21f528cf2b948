/*
 * Runs incident workflows and builds the JSON views of templates, block inputs and executions.
 * executeWorkflow records an ADSIMExecution row, runs each block of the template in BLOCK_ORDER
 * through the IMBlockAction class named by its block type, and then stores the final status. The
 * getExecutionStatus overloads read that row and its audit entries back. The input helpers each
 * read one ADSIMBlockTypeInput row through getRow and turn text keys into texts with resolve,
 * which falls back to the key. Permission checks and credentials go to the IMWorkflowInterface
 * from getWorkflowImpl.
 */
package com.calvodex.ads.fw.incident.imworkflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.incident.imworkflow.actions.IMBlockAction;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs and describes incident workflows. A template (ADSIMDataTemplate) is a sequence of blocks
 * (ADSIMDataBlock: BLOCK_ID, TEMPLATE_ID, BLOCK_TYPE_ID, BLOCK_ORDER) of block types
 * (ADSIMBlockType: BLOCK_TYPE_ID, CLASS_NAME) whose inputs are described by ADSIMBlockTypeInput
 * (BLOCK_TYPE_INPUT_ID, BLOCK_TYPE_ID, ATTRIB_NAME, LABEL, INPUT_TYPE, IS_MANDATORY, VALIDATION_IDS,
 * OPTIONS, MACROS, DEFAULT_VALUE). Each run is an ADSIMExecution with its audit in
 * ADSIMExecutionAudit.
 */
public class IMUtil {

    private static final Logger LOGGER = Logger.getLogger(IMUtil.class.getName());

    /** The text key of each execution status. */
    public static final Map<String, String> execStatusVsReadableForm = new HashMap<String, String>();

    static {
        // Keys are the status strings runWorkflow writes. A status missing here maps to null, and
        // getExecutionStatus then leaves STATUS_TEXT out.
        execStatusVsReadableForm.put(IMWorkflowConstants.STATUS_IN_PROGRESS, "ads.incident_workflow.status.in_progress");
        execStatusVsReadableForm.put(IMWorkflowConstants.STATUS_SUCCESS, "ads.incident_workflow.status.success");
        execStatusVsReadableForm.put(IMWorkflowConstants.STATUS_FAILED, "ads.incident_workflow.status.failed");
        execStatusVsReadableForm.put(IMWorkflowConstants.STATUS_PARTIAL, "ads.incident_workflow.status.partially_success");
    }

    private IMUtil() {
    }

    /**
     * The callers in this class all handle a null result: views are then allowed, edits are
     * limited to the creator, and credentials come back empty.
     */
    public static IMWorkflowInterface getWorkflowImpl() {
        return (IMWorkflowInterface) ObjectFactory.getInstance().getImpl("IM_WORKFLOW_IMPL");
    }

    /**
     * Matches on one column and returns the first matching row, or null when none matches; the
     * other lookups in this class rely on that null.
     */
    private static Row getRow(String table, String column, Object value) throws Exception {
        DataObject dataObject = DBHandler.getPersistenceObject().get(table, new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL));
        return dataObject.isEmpty() ? null : dataObject.getFirstRow(table);
    }

    /** The attribute name of a block input. */
    public static String getAttribName(Long blockTypeInputId) {
        // Returns null for an unknown input. Checked exceptions are wrapped in
        // IllegalStateException, while runtime ones pass through unchanged.
        try {
            Row row = getRow("ADSIMBlockTypeInput", "BLOCK_TYPE_INPUT_ID", blockTypeInputId);
            return row == null ? null : (String) row.get("ATTRIB_NAME");
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("getAttribName failed", e);
        }
    }

    /** Whether the template has the status. */
    public static boolean getTemplateStatus(Long templateId, int status) {
        try {
            Row row = getRow("ADSIMDataTemplate", "TEMPLATE_ID", templateId);
            // Returns false for a missing template, a null STATUS or any failure, which is logged
            // rather than thrown. STATUS goes through Number so any numeric column type compares
            // correctly.
            return row != null && row.get("STATUS") != null && ((Number) row.get("STATUS")).intValue() == status;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Status of template " + templateId + " not read", e);
            return false;
        }
    }

    /**
     * Whether the template exists and, when inputs are given, every input's ID is an input of one
     * of its blocks.
     */
    public static boolean checkTemplateExists(Long templateId, JSONArray inputs) throws Exception {
        if (getRow("ADSIMDataTemplate", "TEMPLATE_ID", templateId) == null) {
            return false;
        }
        if (inputs == null) {
            return true;
        }
        // Collects the block types used by the template's blocks; an input belongs to the template
        // when its BLOCK_TYPE_ID is among them.
        DataObject blocks = DBHandler.getPersistenceObject().get("ADSIMDataBlock", new Criteria(Column.getColumn("ADSIMDataBlock", "TEMPLATE_ID"), templateId, 0));
        java.util.Set<Object> types = new java.util.HashSet<Object>();
        for (Iterator<?> rows = blocks.getRows("ADSIMDataBlock"); rows.hasNext();) {
            types.add(((Row) rows.next()).get("BLOCK_TYPE_ID"));
        }
        for (int i = 0; i < inputs.length(); i++) {
            // An element is either an object carrying ID or the id itself, so both 12 and "12"
            // become 12L. A missing ID gives the text null, so Long.valueOf throws to the caller.
            Object inputId = inputs.get(i) instanceof JSONObject ? inputs.getJSONObject(i).opt("ID") : inputs.get(i);
            Row input = getRow("ADSIMBlockTypeInput", "BLOCK_TYPE_INPUT_ID", Long.valueOf(String.valueOf(inputId)));
            // The first unknown input, or an input of a block type the template does not use, ends
            // the check with false. An empty array passes once the template is found.
            if (input == null || !types.contains(input.get("BLOCK_TYPE_ID"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the template's blocks in order, each with its inputs (block id to attribute values),
     * and returns the execution id. The execution ends SUCCESS, FAILED or PARTIALLY_SUCCESS by
     * the blocks' "status". A run that cannot be started gives DEFAULT_EXECUTION_ID.
     */
    public static Long executeWorkflow(Long templateId, String executionName, HashMap inputs) {
        try {
            // Every exception from the run is logged here and turned into DEFAULT_EXECUTION_ID, so
            // callers need no try block but must compare the result with that value.
            return runWorkflow(templateId, executionName, inputs);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Workflow " + templateId + " not run", e);
            return IMWorkflowConstants.DEFAULT_EXECUTION_ID;
        }
    }

    private static Long runWorkflow(Long templateId, String executionName, HashMap inputs) throws Exception {
        DataObject executionDO = DBHandler.getPersistenceObject().constructDataObject();
        Row execution = new Row("ADSIMExecution");
        execution.set("TEMPLATE_ID", templateId);
        execution.set("EXECUTION_NAME", executionName);
        execution.set("STATUS", IMWorkflowConstants.STATUS_IN_PROGRESS);
        execution.set("START_TIME", System.currentTimeMillis());
        execution.set("MODIFIED_TIME", System.currentTimeMillis());
        executionDO.addRow(execution);
        // The row is added first because EXECUTION_ID is read from the DataObject that add
        // returns; each block receives that id through init before it runs.
        executionDO = DBHandler.getPersistenceObject().add(executionDO);
        Long executionId = (Long) executionDO.getFirstValue("ADSIMExecution", "EXECUTION_ID");
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDataBlock"));
        query.addSelectColumn(Column.getColumn("ADSIMDataBlock", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ADSIMDataBlock", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
        // Ascending BLOCK_ORDER fixes the run order, and blocks run one after another on the
        // calling thread.
        query.addSortColumn(new SortColumn(Column.getColumn("ADSIMDataBlock", "BLOCK_ORDER"), true));
        DataObject blocks = DBHandler.getPersistenceObject().get(query);
        int succeeded = 0;
        int failed = 0;
        for (Iterator<?> rows = blocks.getRows("ADSIMDataBlock"); rows.hasNext();) {
            Row block = (Row) rows.next();
            Long blockId = (Long) block.get("BLOCK_ID");
            Properties status = new Properties();
            try {
                // Any of these count as a failure of that block only: a missing block type row, a
                // class that cannot be loaded or built with its no-argument constructor, or an
                // exception from init or execute. The loop then goes on to the next block.
                Row type = getRow("ADSIMBlockType", "BLOCK_TYPE_ID", block.get("BLOCK_TYPE_ID"));
                IMBlockAction action = (IMBlockAction) Class.forName((String) type.get("CLASS_NAME")).newInstance();
                action.init(executionId, blockId, rb);
                // Inputs are looked up by the block id as a string, so block 7 reads
                // inputs.get("7"). A missing or non-HashMap value gives the block an empty map.
                Object blockInputs = inputs == null ? null : inputs.get(String.valueOf(blockId));
                action.execute(blockInputs instanceof HashMap ? (HashMap) blockInputs : new HashMap(), status);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Block " + blockId + " of execution " + executionId + " failed", e);
                status.put("status", "false");
            }
            // Only the exact text true in status counts as success; a block that sets nothing
            // counts as failed.
            if ("true".equals(status.getProperty("status"))) {
                succeeded++;
            } else {
                failed++;
            }
        }
        // No failures gives SUCCESS, which also covers a template with no blocks. No successes
        // gives FAILED. A mix gives PARTIAL, for example two true and one false out of three
        // blocks.
        String result = failed == 0 ? IMWorkflowConstants.STATUS_SUCCESS : succeeded == 0 ? IMWorkflowConstants.STATUS_FAILED : IMWorkflowConstants.STATUS_PARTIAL;
        // The execution row is read again by id, and only its STATUS and MODIFIED_TIME are
        // changed.
        DataObject done = DBHandler.getPersistenceObject().get("ADSIMExecution", new Criteria(Column.getColumn("ADSIMExecution", "EXECUTION_ID"), executionId, 0));
        Row row = done.getFirstRow("ADSIMExecution");
        row.set("STATUS", result);
        row.set("MODIFIED_TIME", System.currentTimeMillis());
        done.updateRow(row);
        DBHandler.getPersistenceObject().update(done);
        return executionId;
    }

    /** STATUS, TEMPLATE_ID, EXECUTION_NAME and times of the execution; empty when unknown. */
    public static Properties getExecutionStatus(Long executionId) throws Exception {
        Properties properties = new Properties();
        Row row = getRow("ADSIMExecution", "EXECUTION_ID", executionId);
        if (row != null) {
            for (Object column : row.getColumns()) {
                Object value = row.get((String) column);
                // Properties is a Hashtable and rejects null values, so null columns are left out.
                // Values keep their column types, so getProperty finds only String values, and
                // numbers such as START_TIME need get.
                if (value != null) {
                    properties.put(column, value);
                }
            }
        }
        return properties;
    }

    /** The execution's status (STATUS and its text STATUS_TEXT) and audit entries (AUDIT). */
    public static JSONObject getExecutionStatus(Long executionId, ADSResourceBundle rb) throws Exception {
        JSONObject result = new JSONObject();
        Properties execution = getExecutionStatus(executionId);
        // An unknown execution gives an empty object, without even EXECUTION_ID.
        if (execution.isEmpty()) {
            return result;
        }
        String status = execution.getProperty("STATUS");
        result.put("EXECUTION_ID", executionId);
        result.put("STATUS", status);
        // In org.json, put with a null value removes the key, so a status with no text key leaves
        // STATUS_TEXT out.
        result.put("STATUS_TEXT", resolve(rb, execStatusVsReadableForm.get(status)));
        JSONArray audits = new JSONArray();
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMExecutionAudit"));
        query.addSelectColumn(Column.getColumn("ADSIMExecutionAudit", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ADSIMExecutionAudit", "EXECUTION_ID"), executionId, QueryConstants.EQUAL));
        // Audit entries come oldest first by AUDIT_TIME, and a null column is left out of its
        // entry for the same reason.
        query.addSortColumn(new SortColumn(Column.getColumn("ADSIMExecutionAudit", "AUDIT_TIME"), true));
        DataObject dataObject = DBHandler.getPersistenceObject().get(query);
        for (Iterator<?> rows = dataObject.getRows("ADSIMExecutionAudit"); rows.hasNext();) {
            Row row = (Row) rows.next();
            audits.put(new JSONObject().put("SEVERITY", row.get("SEVERITY")).put("MESSAGE", row.get("MESSAGE")).put("TIME", row.get("AUDIT_TIME")));
        }
        result.put("AUDIT", audits);
        return result;
    }

    /** The status of each execution of the list, by execution id. */
    public static Hashtable<Long, JSONObject> getExecutionStatus(JSONArray executionIds, ADSResourceBundle rb) throws Exception {
        Hashtable<Long, JSONObject> result = new Hashtable<Long, JSONObject>();
        for (int i = 0; i < executionIds.length(); i++) {
            // getLong throws for an element that is not a number. Duplicate ids collapse into one
            // entry, and unknown ids map to an empty object.
            long executionId = executionIds.getLong(i);
            result.put(executionId, getExecutionStatus(executionId, rb));
        }
        return result;
    }

    /** The templates the user may view: TEMPLATE_ID, TEMPLATE_NAME, STATUS. */
    public static JSONArray getTemplateListJSON(Long userId, JSONObject filter, boolean enabledOnly, Locale locale) throws Exception {
        JSONArray templates = new JSONArray();
        DataObject dataObject = DBHandler.getPersistenceObject().get("ADSIMDataTemplate", (Criteria) null);
        for (Iterator<?> rows = dataObject.getRows("ADSIMDataTemplate"); rows.hasNext();) {
            Row row = (Row) rows.next();
            Long templateId = (Long) row.get("TEMPLATE_ID");
            // With enabledOnly, only templates whose STATUS is 1 are kept; a null STATUS is
            // dropped as well.
            if (enabledOnly && (row.get("STATUS") == null || ((Number) row.get("STATUS")).intValue() != 1)) {
                continue;
            }
            // A null userId skips the permission check, so every template passes it.
            if (userId != null && !isAllowedToViewTemplate(templateId, userId)) {
                continue;
            }
            templates.put(new JSONObject().put("TEMPLATE_ID", templateId).put("TEMPLATE_NAME", row.get("TEMPLATE_NAME")).put("STATUS", row.get("STATUS")));
        }
        return templates;
    }

    public static boolean isAllowedToViewTemplate(long templateId, long userId) {
        IMWorkflowInterface impl = getWorkflowImpl();
        // With no workflow implementation, every template is viewable.
        return impl == null || impl.isAllowedToViewTemplate(templateId, userId);
    }

    /** Whether the user may act on the template: administrators always, others on their own. */
    public static boolean isAllowedToEditTemplate(Long templateId, Long userId, String action) {
        try {
            IMWorkflowInterface impl = getWorkflowImpl();
            // Order matters: an administrator passes for every action before the view rule or the
            // creator check is tried.
            if (impl != null && impl.isAdminUser(userId)) {
                return true;
            }
            // The action view, in any letter case, defers to the implementation's view rule;
            // without an implementation it falls through to the creator check.
            if ("view".equalsIgnoreCase(action) && impl != null) {
                return impl.isAllowedToViewTemplate(templateId, userId);
            }
            Row row = getRow("ADSIMDataTemplate", "TEMPLATE_ID", templateId);
            // Any other action needs the user to be the CREATED_BY of an existing template; a null
            // userId or a missing template gives false.
            return row != null && userId != null && userId.equals(row.get("CREATED_BY"));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("isAllowedToEditTemplate failed", e);
        }
    }

    /** The template's name; null when the user may not view it or it does not exist. */
    public static String getTemplateName(Long userId, long templateId) throws Exception {
        // A null userId skips the permission check.
        if (userId != null && !isAllowedToViewTemplate(templateId, userId)) {
            return null;
        }
        Row row = getRow("ADSIMDataTemplate", "TEMPLATE_ID", templateId);
        return row == null ? null : (String) row.get("TEMPLATE_NAME");
    }

    /** The value the template gives the input of the block (ADSIMDataBlockInput), else its default. */
    public static String getTemplateValue(Long dataBlockId, Long blockTypeInputId, ADSResourceBundle rb) throws Exception {
        DataObject dataObject = DBHandler.getPersistenceObject().get("ADSIMDataBlockInput",
                new Criteria(Column.getColumn("ADSIMDataBlockInput", "BLOCK_ID"), dataBlockId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("ADSIMDataBlockInput", "BLOCK_TYPE_INPUT_ID"), blockTypeInputId, QueryConstants.EQUAL)));
        // A stored row wins even when its ATTRIB_VALUE is null, which gives an empty string
        // instead of DEFAULT_VALUE; the default is used only when no row exists.
        if (!dataObject.isEmpty()) {
            Object value = dataObject.getFirstValue("ADSIMDataBlockInput", "ATTRIB_VALUE");
            return value == null ? "" : value.toString();
        }
        Row input = getRow("ADSIMBlockTypeInput", "BLOCK_TYPE_INPUT_ID", blockTypeInputId);
        Object value = input == null ? null : input.get("DEFAULT_VALUE");
        return value == null ? "" : value.toString();
    }

    /** The validations of the input (its VALIDATION_IDS), with "required" first when mandatory. */
    public static JSONArray getValidationIds(Long blockTypeInputId, Boolean isMandatory) throws Exception {
        JSONArray validations = new JSONArray();
        // A null isMandatory counts as not mandatory.
        if (Boolean.TRUE.equals(isMandatory)) {
            validations.put("required");
        }
        Row input = getRow("ADSIMBlockTypeInput", "BLOCK_TYPE_INPUT_ID", blockTypeInputId);
        String ids = input == null ? null : (String) input.get("VALIDATION_IDS");
        if (ids != null) {
            // Entries are trimmed, blank ones are dropped and duplicates are kept. For a mandatory
            // input with "email, ,maxlen", the result is required, email, maxlen.
            for (String id : ids.split(",")) {
                if (!id.trim().isEmpty()) {
                    validations.put(id.trim());
                }
            }
        }
        return validations;
    }

    /**
     * Puts the input's choices into the object: allOptions (true when the input offers every
     * field, which the product fills) and OPTIONS (its OPTIONS JSON, texts resolved).
     */
    public static void getInputOptions(Long blockTypeInputId, ADSResourceBundle rb, JSONObject dataBlockObj) throws Exception {
        Row input = getRow("ADSIMBlockTypeInput", "BLOCK_TYPE_INPUT_ID", blockTypeInputId);
        String options = input == null ? null : (String) input.get("OPTIONS");
        // ALL_FIELDS sets allOptions and leaves OPTIONS an empty array; text that does not start
        // with [ also gives an empty OPTIONS.
        boolean allOptions = "ALL_FIELDS".equals(options);
        dataBlockObj.put("allOptions", allOptions);
        JSONArray resolved = new JSONArray();
        if (!allOptions && options != null && options.trim().startsWith("[")) {
            JSONArray array = new JSONArray(options);
            for (int i = 0; i < array.length(); i++) {
                Object option = array.get(i);
                if (option instanceof JSONObject) {
                    // Object options are copied through their JSON text so the parsed array is not
                    // changed, and only CLIENT_VALUE is resolved. A missing CLIENT_VALUE stays
                    // missing, since put with null removes the key.
                    JSONObject copy = new JSONObject(option.toString());
                    copy.put("CLIENT_VALUE", resolve(rb, copy.optString("CLIENT_VALUE", null)));
                    resolved.put(copy);
                } else {
                    // A plain option becomes a pair: SERVER_VALUE keeps the raw value and
                    // CLIENT_VALUE gets its resolved text, which is the key itself when the bundle
                    // has no such text.
                    resolved.put(new JSONObject().put("SERVER_VALUE", option).put("CLIENT_VALUE", resolve(rb, String.valueOf(option))));
                }
            }
        }
        dataBlockObj.put("OPTIONS", resolved);
    }

    /** The macros the input accepts (its MACROS, comma separated) with their texts. */
    public static JSONArray getInputMacros(Long blockTypeInputId, ADSResourceBundle rb) throws Exception {
        JSONArray macros = new JSONArray();
        Row input = getRow("ADSIMBlockTypeInput", "BLOCK_TYPE_INPUT_ID", blockTypeInputId);
        String list = input == null ? null : (String) input.get("MACROS");
        if (list != null) {
            for (String macro : list.split(",")) {
                String name = macro.trim();
                if (!name.isEmpty()) {
                    // A name such as USER_NAME gives MACRO %USER_NAME% and a label looked up under
                    // ads.incident_workflow.macro.user_name.
                    macros.put(new JSONObject().put("MACRO", "%" + name + "%").put("LABEL", resolve(rb, "ads.incident_workflow.macro." + name.toLowerCase())));
                }
            }
        }
        return macros;
    }

    /**
     * The credentials to reach the destination device, as the product keeps them; with
     * isCommonCred the product's common credentials are asked for.
     */
    public static Properties getCredentials(Properties details, boolean isCommonCred) throws Exception {
        // The clone keeps the caller's Properties free of the added flag. isCommonCred is stored
        // as a Boolean, so it is found with get, not getProperty.
        Properties request = (Properties) details.clone();
        request.put("isCommonCred", isCommonCred);
        IMWorkflowInterface impl = getWorkflowImpl();
        if (impl == null) {
            return new Properties();
        }
        Properties credentials = impl.getWFCredentials(request);
        // Never returns null: no implementation or a null answer gives empty Properties.
        return credentials == null ? new Properties() : credentials;
    }

    private static String resolve(ADSResourceBundle rb, String key) {
        // A null bundle or key returns the key unchanged. A lookup that throws, such as one for a
        // missing text, also returns the key, so callers see the key rather than an error.
        if (rb == null || key == null) {
            return key;
        }
        try {
            return rb.getString(key);
        } catch (Exception e) {
            return key;
        }
    }
}
