/*
 * Configures a table of tags and reshapes each fetched row for the client. Defaults are a sort on
 * TagDetails.TAG_ID and a search on TAG_NAME, and non-administrators get an extra criterion
 * restricting rows to their own USER_ID. After the query runs, customizeSearchResults reads every
 * TagNote row once and attaches each tag's notes and note count. It also passes the stored
 * pipe-separated TAG_CRITERIA through getCriteria, which returns a field/comparator/value list
 * plus a URL-encoded search expression. Row keys are the table name, an underscore and the column
 * name, and the tagDetails and tagNote fields hold those prefixes.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.common.client.adapters.ClinetDBTableDataAdapter;
import com.calvodex.ela.server.settings.constants.TagCriteriaConstants;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagEmberTableModel extends BaseClientDBTableModel{

    /**
     * Prefix for TagDetails columns in the row JSON, e.g. TagDetails_TAG_ID.
     */
    private final String tagDetails = "TagDetails_";
    private final String tagNote = "TagNote_";

    /**
     * Matches a whole clause and captures its first comparator. Because the prefix is lazy and the
     * two-character operators come before their one-character prefixes, "a!=b" captures "!="
     * rather than "=". The tail must have at least one character and no dollar sign, otherwise
     * matches() fails and the comparator stays empty.
     */
    private Pattern comparatorExtractor = Pattern.compile(".*?(!=|<=|>=|=|<|>|starts with|ends with|contains)[^\\$]+");

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        return new SortColumn(Column.getColumn("TagDetails", "TAG_ID"),Boolean.FALSE);
    }

    @Override
    protected Column getDefaultSearchColumn(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler) {
        return Column.getColumn("TagDetails","TAG_NAME");
    }

    @Override
    protected void finalizeSelectQuery(ClientRequestHandler elarequestHandler, EmberTableRequestHandler requestHandler, ClinetDBTableDataAdapter emberTableAdapter, ResponseBuilder responseBuilder) {
        // Administrators see every tag. Everyone else gets an added criterion on
        // TagDetails.USER_ID with their own ID.
        if (elarequestHandler.isAdministrator()){
            return;
        }
        Long userID = elarequestHandler.getUserID();
        emberTableAdapter.addCriteria(new Criteria(Column.getColumn("TagDetails", "USER_ID"), userID, 0));
    }

    @Override
    protected JSONArray customizeSearchResults(ClientRequestHandler elaRequestHandler, EmberTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode {

        // isNull(0) is also true for an empty array, so an empty result skips the notes lookup
        // entirely.
        if(!resultJsonArray.isNull(0)) {

            int resultArrayLength = resultJsonArray.length();
            try {
                // All TagNote rows are read once with a null criteria, and each tag then filters
                // this in-memory DataObject by TAG_ID instead of querying per row.
                DataObject dobj = PersistenceDBUtil.getPersistence().get("TagNote", (Criteria)null);
                for (int i = 0; i < resultArrayLength; i++) {

                    JSONObject tagDetailObj = resultJsonArray.getJSONObject(i);
                    String tagID = tagDetailObj.optString(tagDetails+"TAG_ID", null);
                    Criteria tagNoteCriteria = new Criteria(Column.getColumn("TagNote", "TAG_ID"), tagID, 0);
                    Iterator rows=dobj.getRows("TagNote",tagNoteCriteria);

                    JSONArray notesDetails = new JSONArray();
                    // Each note becomes an object with notes, addedBy and noteId. A tag without
                    // notes gets an empty array and a NOTES count of 0.
                    while(rows.hasNext()){
                        Row row=(Row) rows.next();
                        JSONObject tempnotes=new JSONObject();
                        tempnotes.put("notes",row.get("TAG_NOTE"));
                        tempnotes.put("addedBy",row.get("ADDED_BY"));
                        tempnotes.put("noteId",row.get("NOTE_ID"));
                        notesDetails.put(tempnotes);
                    }

                    tagDetailObj.put("notesDetails", notesDetails);

                    String tagCriteriaString = tagDetailObj.optString(tagDetails+"TAG_CRITERIA", null);
                    // replacing &lt; and &gt; by < and > in the stored criteria
                    tagCriteriaString = tagCriteriaString.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
                    tagDetailObj.put(tagDetails+"TAG_CRITERIA",tagCriteriaString);
                    // The decoded string is both written back and parsed, so the field list and
                    // the link both see literal < and > operators.
                    tagDetailObj.put("criteria", getCriteria(tagCriteriaString));
                    tagDetailObj.put(tagNote+"NOTES", notesDetails.length());
                    tagDetailObj.put(tagDetails+"SEARCH",ProductBundle.getInstance().getBundle().getString("Tags.Searchlogs"));
                    tagDetailObj.put(tagDetails+"ACTIONS","");
                }
            } catch (Exception e) {
                // A failure stops the remaining rows. Rows already handled keep their additions,
                // and the array is still returned.
                e.printStackTrace();
            }
        }
        return resultJsonArray;
    }

    /**
     * Splits on "|" into clauses of the form field, comparator, value. For example, "HOST =
     * web1|MSG contains err" yields two fieldValueList entries and the link (HOST = "web1") AND
     * (MSG = "*err*"), URL-encoded as UTF-8.
     */
    private JSONObject getCriteria (String criteria) {
        JSONObject formatCriteria = new JSONObject();
        JSONArray keyValueList = new JSONArray();
        String totalCriteria[] = criteria.split("\\|");
        StringBuilder linkBuilder = new StringBuilder();
        try{
            for(String criteriaString : totalCriteria) {
                String query = "(";
                JSONObject result = new JSONObject();
                Matcher m = comparatorExtractor.matcher(criteriaString);
                String comparator = "";
                boolean status = m.matches();
                if(status) {
                    comparator = m.group(1).trim();
                }

                // split cuts at the leftmost operator, trying the alternatives in order at each
                // position, so "a>=b" cuts at ">=". values[0] is the field and values[1] is the
                // text up to any second operator.
                String values[] = criteriaString.split("(!=|<=|>=|=|<|>|starts with|ends with|contains)");
                String fieldName = values[0].trim();
                String fieldValue = values[1].trim();
                result.put("fieldName", fieldName);
                result.put("fieldValue", fieldValue);
                // The comparator text is mapped through TagCriteria to the value stored in the
                // result. An empty comparator from a failed match is looked up as the empty
                // string.
                result.put("comparator", TagCriteriaConstants.TagCriteria.getCriteria(comparator).getValue());
                keyValueList.put(result);

                query += fieldName;

                // The three wildcard comparators are expressed as = with * on the value, e.g.
                // "starts with abc" becomes = "abc*".
                boolean isWildCardComp = false;
                if(comparator.equals("starts with")) {
                    isWildCardComp = true;
                    fieldValue = fieldValue + "*";
                }else if(comparator.equals("ends with")) {
                    isWildCardComp = true;
                    fieldValue = "*" + fieldValue;
                }else if(comparator.equals("contains")) {
                    isWildCardComp = true;
                    fieldValue = "*"+fieldValue+"*";
                }

                if(!isWildCardComp) {
                    query += " "+comparator+" \"";
                }else{
                    query += " = \"";
                }
                query +=  fieldValue+"\")";

                // The first clause is appended bare and later ones are prefixed with AND, so every
                // clause in the link is combined conjunctively.
                if(linkBuilder.toString().isEmpty()) {
                    linkBuilder.append(query);
                } else{
                    linkBuilder.append(" AND ").append(query);
                }
            }
            formatCriteria.put("fieldValueList", keyValueList);
            String link = linkBuilder.toString();
            // Each backslash is doubled before URL encoding, so one backslash in a value appears
            // as two in the link.
            link = link.replaceAll("\\\\","\\\\\\\\");
            formatCriteria.put("link", URLEncoder.encode(link,"UTF-8"));
        }catch(Exception e){
            // On error, the partly filled object is returned, possibly lacking fieldValueList or
            // link.
            e.printStackTrace();
        }
        return formatCriteria;
    }
}
