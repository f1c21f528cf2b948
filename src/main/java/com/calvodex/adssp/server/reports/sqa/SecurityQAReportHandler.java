/*
 * Builds the security question-and-answer report: it finds a domain's enrolled users, optionally
 * narrowed by OUs and a search string, then gathers each user's built-in and custom question rows
 * and returns them as a paged or fully exported JSON result. getUsersSecurityQAData reads paging,
 * sorting, search and domain settings from a UI request, and getUsers(JSONObject) does the same
 * for an export built from stored report properties; both end in the ten-argument getUsers. That
 * method gets login ids from getEnrolledUserIds, fills one shared JSONObject keyed by user name
 * through getBuildInQa and then getCustomQA, and orders the names with getSortedArray. The column
 * list must sit in that shared object under COLUMN_LIST before the two fetches, because both read
 * it to choose their select columns. The static arrays describe the report columns for
 * getServerColumnList, and the two criteria builders turn search text into question-text criteria.
 */
package com.calvodex.adssp.server.reports.sqa;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPRoleHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.reports.enrollment.EnrolledUsersReportUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.StringUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityQAReportHandler {
    private static final Logger LOGGER = Logger.getLogger(SecurityQAReportHandler.class.getName());
    public static ArrayList samAcNames = new ArrayList();
    public static String[] attrList = new String[]{"SAM_ACCOUNT_NAME", "DISPLAY_NAME", "OU_NAME", "REGISTRATION_STATUS", "DISCLAIMER_STATUS"};
    public static String[] attrListForADSSPDomain = new String[]{"NAME"};
    /**
     * Attribute ids of the report columns, index-aligned with SECURITY_QA_COLUMNS and
     * SECURITY_QA_COLUMNS_DISPLAY; getServerColumnList reads entry i of each array together, so
     * reordering one array means reordering all of them.
     */
    public static final int[] SECURITY_QA_COLUMNS_ID = new int[]{
            1301,
            1302,
            1303,
    };
    public static final String[] SECURITY_QA_COLUMNS = new String[]{
            "NAME",
            "QUESTION",
            "ANSWER"
    };
    /**
     * Resource-bundle keys for the column headings, one per entry of SECURITY_QA_COLUMNS at the
     * same index.
     */
    public static final String[] SECURITY_QA_COLUMNS_DISPLAY = new String[]{
            "adssp.reports.sqaReport.export.name",
            "adssp.reports.sqaReport.export.question",
            "adssp.reports.sqaReport.export.answer"
    };
    /**
     * NAME and QUESTION get a search box, so getServerColumnList sets SHOW_SEARCH true for those
     * two and false for ANSWER.
     */
    public static final String[] SECURITY_QA_SEARCH_COLUMNS = new String[]{
            SECURITY_QA_COLUMNS[0],
            SECURITY_QA_COLUMNS[1],
    };
    /**
     * Being empty, this makes IS_FILTER_COLUMN false for every column in getServerColumnList.
     */
    public static final String[] SECURITY_QA_FILTER_COLUMNS = new String[]{
    };
    /**
     * Column type per column, read by index in getServerColumnList for the first
     * SECURITY_QA_COLUMNS.length entries.
     */
    public static final int[] SECURITY_QA_FILTER_COLUMNS_TYPES = new int[]{
            1,
            1,
            1,
            1,
            1
    };

    public static final boolean[] SECURITY_QA_VISIBLE_COLUMNS = new boolean[]{
            true,
            true,
            true
    };
    /**
     * Only NAME is sortable; QUESTION and ANSWER are shown but flagged not sortable.
     */
    public static final boolean[] SECURITY_QA_SORT_COLUMNS = new boolean[]{
            true,
            false,
            false
    };

    /**
     * Serves the on-screen report from a UI request. Defaults are FROM_INDEX 0, RANGE 25,
     * IS_ASCENDING "true" and an empty search. The request object is also enriched with domain
     * flags and COLUMN_LIST and passed on, so callers see it changed. Any exception is logged and
     * whatever was built so far is returned, which is an empty object if the failure came before
     * getUsers returned.
     */
    public static JSONObject getUsersSecurityQAData(HttpServletRequest request, JSONObject requestObj, Boolean export) {
        JSONObject resultList = new JSONObject();
        try {
            String exportType = requestObj.optString("REPORT_TYPE", "");
            JSONArray columnList = ReportUtil.getReportsColumnListDetails(requestObj.optInt("REPORT_ID"), requestObj);
            String startIndexStr = requestObj.optString("FROM_INDEX", null);
            String numOfObjectsStr = requestObj.optString("RANGE", null);
            Long loginId = ADMPUserHandler.getUserLoginId(request);
            // These flags are written into requestObj, which is later handed to
            // ReportUtil.fillDomainDetails and getUsers.
            if (ADMPRoleHandler.isADSSPUser(loginId)) {
                requestObj.put("addSSPDomain", true);
            }
            Boolean isLocalUserPermitted = ADSSPRoleHandler.isLocalUserPermissionEnabled((ArrayList) request.getSession().getAttribute("ROLES"));
            if (isLocalUserPermitted) {
                requestObj.put("addLocalUserDomain", true);
            }
            int startIndex = 0;
            int numOfObjects = 25;
            if (startIndexStr != null) {
                startIndex = Integer.parseInt(startIndexStr);
            }
            if (numOfObjectsStr != null) {
                numOfObjects = Integer.parseInt(numOfObjectsStr);
            }
            String sortColumn = "NAME";

            JSONObject sortingProp = new JSONObject();
            // A SORT_COLUMN_ATTRIB_ID of -1 means no column was picked, so the NAME column is
            // looked up by column name; otherwise the column is looked up by its attribute id. A
            // value that is not a number makes parseInt throw, and the catch returns an empty
            // result.
            if (requestObj.has("SORT_COLUMN_ATTRIB_ID") && (Integer.parseInt(requestObj.optString("SORT_COLUMN_ATTRIB_ID", null))) != -1) {
                sortColumn = requestObj.optString("SORT_COLUMN_ATTRIB_ID", null);
                sortingProp = ReportHandler.getSortingProp(columnList, "ATTRIB_ID", sortColumn);
            } else {
                sortingProp = ReportHandler.getSortingProp(columnList, "ATTRIB_COLUMN_NAME", sortColumn);
            }
            // The ten-argument getUsers orders only by user name, using the ascending flag; the
            // resolved sort properties are used here to report SORT_COLUMN_ATTRIB_ID back.
            sortColumn = sortingProp.optString("ATTRIB_COLUMN_NAME", null);
            String ascending = requestObj.optString("IS_ASCENDING", null);
            String searchString = "";
            searchString = StringUtil.htmlUnescape(requestObj.optString("SEARCH_CRITERIA",""));
            if (searchString == null) {
                searchString = "";
            }
            if (ascending == null) {
                ascending = "true";
            }
            int records = 0;
            // Only a non-empty search goes through convertSearchString, so an empty search stays
            // "" and matches everyone.
            if (!(searchString.equalsIgnoreCase(""))) {
                searchString = ReportHandler.convertSearchString(searchString, columnList);
            }
            String domainName = requestObj.has("DOMAIN_NAME") ? requestObj.optString("DOMAIN_NAME", null) : null;
            ArrayList ouList = new ArrayList();
            // Child OUs are included unless DONT_INHERIT_OUS is present and true.
            boolean inheritChildOus = !requestObj.has("DONT_INHERIT_OUS") || !requestObj.optBoolean("DONT_INHERIT_OUS");
            boolean isLocalUserDomain = CommonUtil.isLocalUserDomain(domainName);
            // For an AD domain, or for a non-ADSSP user on a domain that is not the local-user
            // domain, fillDomainDetails supplies the domain and OU list and may replace
            // domainName. With inheritance on, the OU array goes through OUUtil.getParentOUs;
            // otherwise the OUs are used as given. All other cases keep the requested domain and
            // an empty OU list.
            if (CommonUtil.isADDomain(domainName) || (!ADSSPRoleHandler.isADSSPUser(loginId) && !isLocalUserDomain)) {
                JSONObject domainDetails = new JSONObject();

                ReportUtil.fillDomainDetails(requestObj, domainDetails);
                domainName = (String) domainDetails.get("DOMAIN_NAME");
                JSONArray ouArray = domainDetails.optJSONArray("OU_LIST");
                if (ouArray != null && ouArray.length() > 0) {
                    ouList = inheritChildOus ? OUUtil.getParentOUs(ouArray) : JSONUtil.getArrayListFromJson(ouArray);
                }
            }

            // Must precede getUsers, which copies this list into the shared table that
            // getBuildInQa and getCustomQA read their select columns from.
            requestObj.put("COLUMN_LIST", (Object) columnList);
            resultList = getUsers(requestObj, domainName, ouList, searchString, startIndex, numOfObjects, Boolean.valueOf(ascending).booleanValue(), export, exportType, inheritChildOus);
            // The converted search string is recorded in the column list, while SEARCH_CRITERIA
            // echoes the original request text.
            ReportUtil.setSearchCriteriaInColumnList(searchString, columnList);
            resultList.put("COLUMN_LIST", (Object) columnList);
            resultList.put("SEARCH_CRITERIA", requestObj.optString("SEARCH_CRITERIA",""));
            resultList.put("IS_ASCENDING", (Object) ascending);
            // If the resolved sort properties have no ATTRIB_ID, parseInt throws here and the
            // catch returns the result without this key and without DOMAIN_NAME.
            resultList.put("SORT_COLUMN_ATTRIB_ID", Integer.parseInt(sortingProp.optString("ATTRIB_ID", null)));
            resultList.put("DOMAIN_NAME", domainName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":: Exception in the getUsersSecurityQAData::" + e.getMessage(), e);
        }
        return resultList;
    }

    /**
     * Export path driven by stored report properties. DOMAIN_NAME is required; without it get
     * throws, the error is logged and an empty object is returned. Child OUs are excluded only
     * when the domain appears in DOMAIN_VS_DONT_INHERIT_OUS. The call passes an empty search,
     * ascending order, export true and FILE_FORMAT as the export type, defaulting to "-".
     */
    public static JSONObject getUsers(JSONObject props) {
        JSONObject resultList = new JSONObject();
        try {
            String domainName = (String) props.get("DOMAIN_NAME");
            JSONArray ouArray = props.optJSONArray("OU_LIST");
            boolean inheritChildOUs = !props.has("DOMAIN_VS_DONT_INHERIT_OUS") || !(JSONUtil.hasObject(props.getJSONArray("DOMAIN_VS_DONT_INHERIT_OUS"), domainName));
            ArrayList ouList = new ArrayList();
            if (ouArray != null && ouArray.length() > 0) {
                ouList = inheritChildOUs ? OUUtil.getParentOUs(ouArray) : JSONUtil.getArrayListFromJson(ouArray);
            }
            props.put("COLUMN_LIST", (Object) ReportUtil.getReportsColumnListDetails(Integer.valueOf(props.optInt("REPORT_ID")), props));
            resultList = getUsers(props, domainName, ouList, "", -1, -1, true, Boolean.valueOf(true), props.optString("FILE_FORMAT", "-"), inheritChildOUs);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":: Exception in the getUsers::" + e.getMessage(), e);
        }
        return resultList;
    }

    /**
     * Shared worker for both entry points. Paging treats a positive startIndex as 1-based.
     * Example: startIndex 26, numOfObjects 25 and 60 users gives index 25 and min(25, 35) = 25
     * names, users 26 to 50; with 30 users it gives 5 names. The export result is a flat row list,
     * while the on-screen result has one entry per user. In both, TOTALCOUNT is the number of
     * users, not rows.
     */
    public static JSONObject getUsers(JSONObject reportData, String domainName, ArrayList ouList, String searchString, int startIndex, int numOfObjects, boolean ascending, Boolean export, String exportType, boolean inheritChildOus) throws Exception {
        JSONObject buildInCustomTable = new JSONObject();
        JSONObject resultTable = new JSONObject();
        ArrayList orderedBuildInCustomTable = new ArrayList();
        String[] nameArray = new String[]{};

        String usersTable = DomainUtil.getDomainUserTableName(domainName);
        // In an AD domain every occurrence of NAME in the converted search string becomes
        // SAM_ACCOUNT_NAME before the enrolled-user query runs.
        if(searchString.indexOf("NAME") != -1 && CommonUtil.isADDomain(domainName)){
            searchString = searchString.replace("NAME","SAM_ACCOUNT_NAME");
        }
        // Ids are fetched without a page window here; paging is applied later to the sorted name
        // list, so the count covers every matching user.
        Long[] loginIds = getEnrolledUserIds(ouList, usersTable, domainName, -1, -1, export, searchString, inheritChildOus);
        buildInCustomTable.put("COLUMN_LIST", reportData.optJSONArray("COLUMN_LIST"));

        // A null result means no enrolled users matched or the lookup failed; nameArray then stays
        // empty and the result reports TOTALCOUNT 0.
        if (loginIds != null) {
            getBuildInQa(loginIds, buildInCustomTable, export, exportType);
            getCustomQA(loginIds, buildInCustomTable, export, exportType);
            buildInCustomTable.remove("COLUMN_LIST");
            // Remaining keys are user names, each mapped to that user's question/answer rows
            nameArray = new String[buildInCustomTable.length()];
            getSortedArray(nameArray, buildInCustomTable.keys(), ascending);
        }

        // Rows are appended user by user in sorted name order, and within a user built-in rows
        // come before custom rows.
        if (export) {
            for (int i = 0; i < nameArray.length; i++) {
                JSONArray resultArr = buildInCustomTable.optJSONArray(nameArray[i]);
                for(int j = 0; j < resultArr.length(); j++) {
                    orderedBuildInCustomTable.add(resultArr.getJSONObject(j));
                }
            }
            resultTable.putOpt("RESULTLIST", (Object) orderedBuildInCustomTable);
            resultTable.put("TOTALCOUNT", nameArray.length);

        } else {
            if (startIndex > 0) {
                --startIndex;
            }
            int arraySize = numOfObjects < (nameArray.length - startIndex) ? numOfObjects : nameArray.length - startIndex;
            String[] resultArray = new String[arraySize];
            System.arraycopy(nameArray, startIndex, resultArray, 0, arraySize);
            // Questions and answers go into two parallel arrays, so the j-th question lines up
            // with the j-th answer. get throws JSONException if a row lacks QUESTION_TEXT or
            // ANSWER_TWO_WAY, and that exception leaves this method.
            for (int i = 0; i < resultArray.length; i++) {
                JSONArray resultArr = buildInCustomTable.optJSONArray(resultArray[i]);
                JSONObject resultObject = new JSONObject();
                JSONArray questions = new JSONArray();
                JSONArray answers = new JSONArray();
                for (int j = 0; j < resultArr.length(); j++) {
                    JSONObject resultObj = resultArr.getJSONObject(j);
                    questions.put(resultObj.get("QUESTION_TEXT"));
                    answers.put(resultObj.get("ANSWER_TWO_WAY"));
                }
                resultObject.put("NAME", (Object) resultArray[i]);
                resultObject.put("ROW_SPAN", true);
                resultObject.put("HIDE_COLUMN", "NAME");
                resultObject.put("QUESTION_TEXT", (Object) questions);
                resultObject.put("ANSWER_TWO_WAY", (Object) answers);
                orderedBuildInCustomTable.add(resultObject);
            }
            resultTable.putOpt("RESULTLIST", (Object) orderedBuildInCustomTable);
            resultTable.put("TOTALCOUNT", nameArray.length);

        }

        return resultTable;
    }

    /**
     * Adds each listed user's built-in question rows to resultTable, appending under the user's
     * name key. Select columns come from COLUMN_LIST, each with its own TABLE_NAME. Rows are
     * limited to the given login ids and joined to SSPSecretQues on QUESTION_ID and to AaaLogin on
     * the login id. Errors are logged, rows already added stay, and the connection and data set
     * are closed in finally.
     */
    public static void getBuildInQa(Long[] loginIds, JSONObject resultTable, Boolean export, String exportType) {
        Connection connection = null;
        DataSet dataSet = null;
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONArray columnList = resultTable.optJSONArray( "COLUMN_LIST" );

        try {
            JSONObject resultObj = new JSONObject();
            String baseTable = "SSPBuildInQAMap";
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(baseTable));
            for(int i = 0; i < columnList.length(); i++) {
                JSONObject columnObject = columnList.getJSONObject(i);
                sq.addSelectColumn(Column.getColumn(columnObject.optString("TABLE_NAME"), columnObject.optString("ATTRIB_COLUMN_NAME")));
            }
            Criteria crit = new Criteria(Column.getColumn("SSPBuildInQAMap", "USER_LOGIN_ID"), (Object)loginIds, 8);
            sq.setCriteria(crit);
            Join join = new Join(Table.getTable(baseTable), Table.getTable("SSPSecretQues"), new String[]{"QUESTION_ID"}, new String[]{"QUESTION_ID"}, 1);
            Join join1 = new Join(Table.getTable(baseTable), Table.getTable("AaaLogin"), new String[]{"USER_LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1);
            sq.addJoin(join);
            sq.addJoin(join1);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            while (dataSet.next()) {
                resultObj = new JSONObject();
                // The user name is read from the NAME column, so the column list must select one
                // for rows to be grouped.
                String name = (String) dataSet.getValue("NAME");
                for(int i = 0; i < columnList.length(); i++) {
                    String columnName = columnList.getJSONObject(i).optString("ATTRIB_COLUMN_NAME");
                    String value = (String) dataSet.getValue(columnName);
                    // A missing or empty answer is shown as a fixed mask string, so the report
                    // never displays a blank answer cell.
                    if( columnName.equalsIgnoreCase("ANSWER_TWO_WAY") && (value == null || value.equals("")) ){
                        value = "********";
                    } else if (columnName.equalsIgnoreCase("QUESTION_TEXT")) {
                        // Built-in question text is stored as a resource key and translated to the
                        // display text here.
                        value = rb.getString(value);
                    }
                    resultObj.put(columnName, (Object) value);
                }
                // Appending to an existing array keeps several questions per user under one key;
                // the put writes the array back for a new user.
                JSONArray resultArray = resultTable.optJSONArray(name);
                if (resultArray == null) {
                    resultArray = new JSONArray();
                }
                // Only exported rows go through CommonUtil.escapeFormulaInjectionInJson with the
                // export type; on-screen rows keep their values as read.
                if (export) {
                    CommonUtil.escapeFormulaInjectionInJson(resultObj, exportType);
                }
                resultArray.put((Object) resultObj);
                resultTable.put(name, (Object) resultArray);
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":: Exception in the getBuildInQa::" + e.getMessage(), e);
        } finally {
            DBUtil.closeQuietly(connection, dataSet);
        }
    }

    /**
     * Like getBuildInQa, but for custom questions in SSPCustomQAMap. It runs after getBuildInQa,
     * so a user's custom rows are appended after their built-in rows under the same name key. Only
     * AaaLogin is joined, and custom question text is used as stored, without translation.
     */
    public static void getCustomQA(Long[] loginIds, JSONObject resultTable, Boolean export, String exportType) {
        Connection connection = null;
        DataSet dataSet = null;
        JSONArray columnList = resultTable.optJSONArray( "COLUMN_LIST" );

        try {
            JSONObject resultObj = new JSONObject();
            String baseTable = "SSPCustomQAMap";
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(baseTable));
            for(int i = 0; i < columnList.length(); i++) {
                JSONObject columnObject = columnList.getJSONObject(i);
                // NAME keeps its configured table; every other column is read from SSPCustomQAMap,
                // because the custom question and answer live there rather than in the tables
                // named in the column list.
                String tableName = columnObject.optString("ATTRIB_COLUMN_NAME").equalsIgnoreCase("NAME") ? columnObject.optString("TABLE_NAME") : baseTable;
                sq.addSelectColumn(Column.getColumn(tableName, columnObject.optString("ATTRIB_COLUMN_NAME")));
            }
            Criteria crit = new Criteria(Column.getColumn(baseTable, "USER_LOGIN_ID"), (Object)loginIds, 8);
            sq.setCriteria(crit);
            Join join = new Join(Table.getTable(baseTable), Table.getTable("AaaLogin"), new String[]{"USER_LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1);
            sq.addJoin(join);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            while (dataSet.next()) {
                resultObj = new JSONObject();
                String name = (String) dataSet.getValue("NAME");
                for(int i = 0; i < columnList.length(); i++) {
                    String columnName = columnList.getJSONObject(i).optString("ATTRIB_COLUMN_NAME");
                    String value = (String) dataSet.getValue(columnName);
                    if( columnName.equalsIgnoreCase("ANSWER_TWO_WAY") && (value == null || value.equals("")) ){
                        value = "********";
                    }
                    resultObj.put(columnName, (Object) value);
                }
                JSONArray resultArray = resultTable.optJSONArray(name);
                if (resultArray == null) {
                    resultArray = new JSONArray();
                }
                if (export) {
                    CommonUtil.escapeFormulaInjectionInJson(resultObj, exportType);
                }
                resultArray.put((Object) resultObj);
                resultTable.put(name, (Object) resultArray);
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":: Exception in the getCustomQA::" + e.getMessage(), e);
        } finally {
            DBUtil.closeQuietly(connection, dataSet);
        }

    }


    /**
     * Copies every iterator key into nameArray, which must have room for all of them, then sorts
     * case-insensitively. Example: "bob", "Alice", "carl" sorts to Alice, bob, carl; descending
     * order is carl, bob, Alice. The list from Arrays.asList is backed by nameArray, so reversing
     * it reverses nameArray in place.
     */
    public static void getSortedArray(String[] nameArray, Iterator it, boolean ascending) {
        int i = 0;
        while (it.hasNext()) {
            String name = (String) it.next();
            nameArray[i] = name;
            ++i;
        }
        if (ascending) {
            Arrays.sort(nameArray, String.CASE_INSENSITIVE_ORDER);
        } else {
            Arrays.sort(nameArray, String.CASE_INSENSITIVE_ORDER);
            Collections.reverse(Arrays.asList(nameArray));
        }
    }

    /**
     * Returns the AaaLogin ids of enrolled users ordered by login name, or null when nothing
     * matched or an exception was logged. AD domains are queried through the domain's user table,
     * other domains through the ADSSP enrolled-users query; the OU list, inheritance flag, search
     * string and IS_SEC_QUE_REPORT flag are passed to those builders in reportData.
     */
    public static Long[] getEnrolledUserIds(ArrayList ouList, String usersTable,String domainName, int startIndex, int numOfObjects, Boolean export,String searchString, boolean inheritChildOus) {
        Long[] users = null;
        try {
            JSONObject reportData = new JSONObject();
            reportData.put("DOMAIN_NAME", domainName);
            reportData.put("OU_LIST", (Object) ouList);
            reportData.put("INHERIT_CHILD_OUS", inheritChildOus);
            reportData.put("SEARCH_STRING", searchString);
            reportData.put("IS_SEC_QUE_REPORT", true);
            SelectQuery sq = null;
            if(CommonUtil.isADDomain(domainName)){
                sq = EnrolledUsersReportUtil.getSQForEnrolledUsers(usersTable, reportData);
            } else {
                sq = EnrolledUsersReportUtil.getSQForADSSPEnrolledUsers(reportData);
            }

            sq.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            sq.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
            sq.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "NAME"), true));
            // The row window is applied only for on-screen requests; exports fetch every match.
            if(!export) {
                sq.setRange(new Range(startIndex, numOfObjects));
            }
            DataObject dataObj = CommonUtil.getPersistence().get(sq);

            if (!dataObj.isEmpty()) {
                users = new Long[dataObj.size("AaaLogin")];
                int i = 0;
                Row r;
                // The update clause runs after each body pass, so the row just fetched has its
                // LOGIN_ID stored before the next hasNext check; the array is sized from the
                // AaaLogin row count, one slot per row.
                for (Iterator it = dataObj.getRows("AaaLogin"); it.hasNext(); users[i++] = (Long) r.get("LOGIN_ID")) {
                    r = (Row) it.next();

                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":: Exception in the getEnrolledUserIds::" + e.getMessage(), e);
        }
        return users;
    }

    /**
     * Builds a criteria matching every stored question whose translated text contains searchText,
     * ignoring case. Matching is done on translated text because the column holds resource keys,
     * which a database match would not compare with what the user sees. Each match adds an OR term
     * on the stored key. An exception is logged and whatever criteria was built so far is
     * returned.
     */
    public static Criteria getQuestionsCriteria(String searchText) {
        Criteria cri = null;
        try {
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            DataObject defaultQuestions = DBUtil.getDataObject("SSPSecretQues", (Criteria) null);
            Iterator defQuesIt = defaultQuestions.getRows("SSPSecretQues");
            while (defQuesIt.hasNext()) {
                Row questionRow = (Row) defQuesIt.next();
                String questionText = (String) questionRow.get("QUESTION_TEXT");
                if (rb.getString(questionText).toLowerCase().contains(searchText.toLowerCase())) {
                    if (cri != null) {
                        cri = cri.or(new Criteria(Column.getColumn("SSPSecretQues", "QUESTION_TEXT"), (Object) questionText, 0));
                    } else {
                        cri = new Criteria(Column.getColumn("SSPSecretQues", "QUESTION_TEXT"), (Object) questionText, 0);
                    }
                }
            }
            if(cri==null)
            {
                // When no translated question matched, the search falls back to a wildcard match
                // on the stored column text, with searchText escaped through
                // QueryUtil.mickeyCriteriaEscape.
                cri = new Criteria(Column.getColumn("SSPSecretQues", "QUESTION_TEXT"), (Object) ( "*" + QueryUtil.mickeyCriteriaEscape(searchText) + "*" ), 2, false);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":: Exception in the getQuestionsCriteria::" + e.getMessage(), e);
        }
        return cri;
    }

    /**
     * Builds one column object per entry of SECURITY_QA_COLUMNS from the index-aligned arrays.
     * Example: index 0 gives ATTRIB_ID 1301, NAME, SHOW_SEARCH true and IS_SORTABLE true; index 2
     * gives ANSWER with SHOW_SEARCH and IS_SORTABLE false.
     */
    public static JSONArray getServerColumnList() throws JSONException {
        JSONArray columnList = new JSONArray();
        for(int i=0; i<SECURITY_QA_COLUMNS.length; i++) {
            JSONObject columnObj = new JSONObject();
            columnObj.put("ATTRIB_ID",SECURITY_QA_COLUMNS_ID[i]);
            columnObj.put("ATTRIB_DISP_NAME",SECURITY_QA_COLUMNS_DISPLAY[i]);
            columnObj.put("ATTRIB_COLUMN_NAME",SECURITY_QA_COLUMNS[i]);
            columnObj.put("COLUMN_TYPE",SECURITY_QA_FILTER_COLUMNS_TYPES[i]);
            columnObj.put("SHOW_SEARCH",Arrays.asList(SECURITY_QA_SEARCH_COLUMNS).contains(SECURITY_QA_COLUMNS[i]));
            columnObj.put("IS_FILTER_COLUMN",Arrays.asList(SECURITY_QA_FILTER_COLUMNS).contains(SECURITY_QA_COLUMNS[i]));
            columnObj.put("IS_SORTABLE",SECURITY_QA_SORT_COLUMNS[i]);
            columnObj.put("IS_VISIBLE",SECURITY_QA_VISIBLE_COLUMNS[i]);
            columnList.put(columnObj);
        }

        return columnList;
    }

    /**
     * Same translated-text matching as getQuestionsCriteria, but over the default questions from
     * PolicyHandler.getDefaultQuestions in SSPBuildInQ rows, while the terms still target
     * SSPSecretQues.QUESTION_TEXT. There is no wildcard fallback, so it returns null when nothing
     * matches or an exception is logged first.
     */
    public static Criteria getDefaultQuestionsCriteria(String searchText) {
        Criteria cri = null;
        try {
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            DataObject defaultQuestions = PolicyHandler.getDefaultQuestions();
            Iterator defQuesIt = defaultQuestions.getRows("SSPBuildInQ");
            while (defQuesIt.hasNext()) {
                Row questionRow = (Row) defQuesIt.next();
                String questionText = (String) questionRow.get("QUESTION_TEXT");
                if (rb.getString(questionText).toLowerCase().contains(searchText.toLowerCase())) {
                    if (cri != null) {
                        cri = cri.or(new Criteria(Column.getColumn("SSPSecretQues", "QUESTION_TEXT"), (Object) questionText, 0));
                    } else {
                        cri = new Criteria(Column.getColumn("SSPSecretQues", "QUESTION_TEXT"), (Object) questionText, 0);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":: Exception in the getDefaultQuestionsCriteria::" + e.getMessage(), e);
        }
        return cri;
    }

}
