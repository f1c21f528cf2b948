/*
 * Supplies the rows and display text for a table of user-defined custom parser rules that belong
 * to one log format. The framework's default query, criteria, search and sort hooks select
 * Parser_Rules rows joined to formats and locales, filtered by the request's formatName parameter.
 * customizeSearchResults then reloads the same rules together with their rule type, attributes,
 * apply-when conditions and transforms, and writes derived display fields into each result object.
 * The private getCriteria overload renders a rule's apply-when conditions into one localized
 * sentence.
 */
package com.calvodex.itsf.common.settings.customparser.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.itsf.common.constants.ITSFConstants;
import com.calvodex.itsf.common.settings.customparser.adapter.CLPAdapter;
import com.calvodex.itsf.common.settings.customparser.util.ClpUtils;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageCustomParserTableModel extends ClientTableDBModel {

    private static final Logger LOGGER = Logger.getLogger(ManageCustomParserTableModel.class.getName());


    /**
     * The Method responsible for Select Query .
     */

    @Override
    public SelectQuery getDefaultSelectQuery() {
        // These four tables are joined for the listing, and the same four names lead the table
        // list in customizeSearchResults, so both queries see the same set of rules.
        List<String> primary = Arrays.asList("Parser_LogFormats", "Parser_Locale", "Parser_Locale2FormatMapping", "Parser_Rules");
        SelectQuery selectQuery;
        try {
            selectQuery = QueryConstructor.get(primary, (Criteria) null);
            // Removes the select columns that QueryConstructor added, so the query keeps its joins
            // without any selected columns.
            selectQuery.getSelectColumns().forEach(selectQuery::removeSelectColumn);
        } catch (DataAccessException e) {
            // The overridden signature cannot throw DataAccessException, so the exception is
            // wrapped in an unchecked one.
            throw new RuntimeException(e);
        }
        return selectQuery;
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        String formatName = tableRequestHandler.getString("formatName");
        return getCriteria(formatName);
    }

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        // Both free-text search and the default ascending sort work on the rule name.
        return Column.getColumn("Parser_Rules", "RULE_NAME");

    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        return new SortColumn(Column.getColumn("Parser_Rules", "RULE_NAME"), true);

    }

    /**
     * Restricts rows to rules flagged as user-defined, to the en_US locale mapping and to the
     * named format. Both the listing query and the detail query in customizeSearchResults use it,
     * so their rules match up by RULE_ID.
     */
    private static Criteria getCriteria(String formatName) {
        Criteria criteria = new Criteria(new Column("Parser_Rules", "USER_DEFINED"), true, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("Parser_Locale", "LOCALE"), "en_US", 0));
        criteria = criteria.and(new Criteria(new Column("Parser_LogFormats", "FORMAT_NAME"), formatName, 0));
        return criteria;
    }

    @Override
    public JSONArray customizeSearchResults(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode {
        List<String> tableList = Arrays.asList("Parser_LogFormats", "Parser_Locale", "Parser_Locale2FormatMapping", "Parser_Rules", "Parser_RuleType", "Parser_Attributes", "Parser_ApplyWhen",
                "Parser_Attributes_Transform"
        );
        // These two tables are fetched as optional, so rules without apply-when or transform rows
        // are not dropped; for such rules the matching iterators below are simply empty.
        List<String> optional = Arrays.asList("Parser_ApplyWhen", "Parser_Attributes_Transform");
        String formatName = tableRequestHandler.getString("formatName");
        try {
            CLPAdapter clpAdapter = ClpUtils.getClpAdapter();
            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(requestHandler.getLocale());
            SelectQuery selectQuery = QueryConstructor.get(tableList, optional, getCriteria(formatName));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Map<String, String> customADSFieldsNameMap = LogtypeFieldUtil.getCustomFieldNameToDisplayNameMap();
            // When nothing matches, the result array is returned unchanged.
            if (!dataObject.isEmpty()) {
                for (int i = 0; i < resultJsonArray.length(); i++) {
                    JSONObject rule = resultJsonArray.getJSONObject(i);
                    // Each result object carries its rule's id under Parser_Rules_RULE_ID. The
                    // full row is looked up by that id, and every child row below is fetched
                    // through it.
                    Row parserRule = dataObject.getRow("Parser_Rules", new Criteria(Column.getColumn("Parser_Rules", "RULE_ID"), rule.getLong("Parser_Rules_RULE_ID"), 0));
                    Iterator<Row> applyWhenRows = dataObject.getRows("Parser_ApplyWhen", parserRule);
                    // When a rule has no apply-when rows, this returns the localized
                    // all-log-sources label.
                    String criteria = getCriteria(applyWhenRows, formatName, resourceBundle);
                    rule.put("Parser_ApplyWhen_CRITERIA", criteria);

                    Row ruleType = dataObject.getRow("Parser_RuleType", parserRule);
                    String raw_pattern = (String) ruleType.get("RAW_PATTERN");
                    // A single-space or tab delimiter would be invisible in the table, so it is
                    // replaced by a localized label; matches("\t") is true only when the raw
                    // pattern is exactly one tab.
                    if (raw_pattern.equals(" ")) {
                        raw_pattern = (String) resourceBundle.handleGetObject("its.clp.delimiterSpace");
                    } else if (raw_pattern.matches("\t")) {
                        raw_pattern = (String) resourceBundle.handleGetObject("its.clp.delimiterTab");
                    }
                    Iterator<Row> attributes = dataObject.getRows("Parser_Attributes", parserRule);
                    JSONArray attributesArray = new JSONArray();
                    while (attributes.hasNext()) {
                        Row attribute = attributes.next();
                        String field = clpAdapter.toAdsFieldCaseConvention((String) attribute.get("KEY"));
                        // A custom field shows its display name; any other field keeps its
                        // case-converted key.
                        attributesArray.put(customADSFieldsNameMap.getOrDefault(field, field));
                    }

                    Iterator<Row> attributeTransforms = dataObject.getRows("Parser_Attributes_Transform", parserRule);
                    JSONArray openAttributesArray = new JSONArray();
                    while (attributeTransforms.hasNext()) {
                        JSONObject openDetails = new JSONObject();
                        // The object is added to the array before it is filled, which works
                        // because the array holds the reference, so the later puts still show up.
                        openAttributesArray.put(openDetails);
                        Row transform = attributeTransforms.next();
                        String field = clpAdapter.toAdsFieldCaseConvention((String) transform.get("KEY"));
                        openDetails.put("name", customADSFieldsNameMap.getOrDefault(field, field));
                        openDetails.put("value", (Object) transform.get("VALUE"));
                    }
                    JSONObject fieldDetails = new JSONObject();
                    fieldDetails.put("field", attributesArray);
                    fieldDetails.put("open", openAttributesArray);
                    rule.put("Parser_Rules_FIELD_DETAILS", fieldDetails);
                    rule.put("Parser_RuleType_RAW_PATTERN", raw_pattern);
                    rule.put("Parser_Attributes_FIELDS_COUNT", attributesArray.length());
                    rule.put("Parser_Attributes_Transform_OPEN_ATTRIBUTE_COUNT", openAttributesArray.length());
                    // Only an explicit false marks the row; when IS_ENABLE is true, no disabledRow
                    // key is added.
                    if (parserRule.get("IS_ENABLE").equals(false)) {
                        rule.put("disabledRow", true);
                    }
                }
            }
            return resultJsonArray;
        } catch (Exception e) {
            // Any failure, including a BaseStatusCode raised while building the criteria text, is
            // logged here and replaced by the generic status code thrown below.
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        throw BaseStatusCode.getBaseStatusCode();
    }

    /**
     * Joins the apply-when rows with " && ", each written as field, condition and value. For
     * example, two rows give "A c1 v1 && B c2 v2", where the field and condition parts are
     * localized resource strings.
     */
    private String getCriteria(Iterator<Row> applyWhenRows, String formatName, ADSResourceBundle adsResourceBundle) throws Exception {
        StringBuilder criteria = new StringBuilder();
        CLPAdapter clpAdapter = ClpUtils.getClpAdapter();
        Map<String, String> customADSFieldsMap;
        try {
            customADSFieldsMap = LogtypeFieldUtil.getCustomFieldNameToDisplayNameMap();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw BaseStatusCode.getBaseStatusCode();
        }
        while (applyWhenRows.hasNext()) {
            Row applyWhen = applyWhenRows.next();
            if (criteria.length() > 0) {
                criteria.append(" && ");
            }
            String condition = (String) applyWhen.get("CONDITION");
            // The stored condition is first mapped to a display key, and that key is then looked
            // up as localized text.
            condition = ClpUtils.getDisplayCondition(condition);
            condition = (String) adsResourceBundle.handleGetObject(condition);
            String field = clpAdapter.toAdsFieldCaseConvention((String) applyWhen.get("FIELD"));
            String value = String.valueOf((Object) applyWhen.get("VALUE"));
            field = customADSFieldsMap.getOrDefault(field, field);
            // A host condition stores comma-separated device ids. Each id is resolved to its
            // current device name, and the label switches to HOSTNAME.
            if (field.equalsIgnoreCase("HOSTID")) {
                field = "HOSTNAME";
                String[] hostIds = value.split(",");
                StringBuilder hostNames = new StringBuilder();
                for (String hostId : hostIds) {
                    if (hostNames.length() > 0) {
                        hostNames.append(",");
                    }
                    String hostName;
                    try {
                        hostName = DeviceUtil.getDeviceName(Long.parseLong(hostId));
                    } catch (BaseStatusCode e) {
                        // the device may have been deleted since the rule was saved
                        if (e.getOrgStatusCode() != 7940) {
                            // Any other device lookup failure propagates and aborts the whole
                            // search result.
                            throw e;
                        }
                        hostName = adsResourceBundle.handleGetObject("its.clp.deletedDevice").toString();
                    }
                    hostNames.append(hostName);
                }
                value = hostNames.toString();
            } else if (field.equalsIgnoreCase("SEVERITY")) {
                try {
                    List<String> severityList;
                    // Severity values are comma-separated indexes into the Windows list or the
                    // Unix list. For example, "0,2" becomes the localized ads.option labels for
                    // list entries 0 and 2, joined by a comma.
                    if (formatName.equalsIgnoreCase("WINDOWS")) {
                        severityList = ITSFConstants.WINDOWS_SEVERITY_LIST;
                    } else {
                        severityList = ITSFConstants.UNIX_SEVERITY_LIST;
                    }
                    String[] severities = value.split(",");
                    StringBuilder sevSb = new StringBuilder();
                    for (String severity : severities) {
                        if (sevSb.length() > 0) {
                            sevSb.append(",");
                        }
                        sevSb.append(adsResourceBundle.handleGetObject("ads.option." + severityList.get(Integer.parseInt(severity)).toLowerCase()));
                    }
                    value = sevSb.toString();
                } catch (Exception e) {
                    // A non-numeric or out-of-range index ends up here. Because value is only
                    // reassigned after the loop finishes, the raw stored string is shown instead.
                    LOGGER.log(Level.INFO, "Exception while converting severity", e);
                }

            }
            // The field name itself serves as the resource key for its label.
            criteria.append((Object) adsResourceBundle.handleGetObject(field)).append(" ").append(condition).append(" ").append(value);
        }
        String criteriaStr = criteria.toString();
        if (criteriaStr.length() == 0) {
            criteriaStr = (String) adsResourceBundle.handleGetObject("its.logme.logsource.all");
        }
        return criteriaStr;
    }


}
