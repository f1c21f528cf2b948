/*
 * Keeps every tag definition in memory as a parsed filter over log fields, loads them once from
 * the TagDetails table when the single instance is built, and keeps that cache in step with the
 * adds, updates and deletes it writes to TagDetails and TagNote. addTags tests one record's field
 * map against each cached filter and appends every match to the record's "Tag" field.
 * handleRequest routes ADD, UPDATE and DELETE requests, while showTag and findTag read notes from
 * the database and build their JSON responses as text. The two caches, criteriaList and
 * tagNameList, are shared by all callers, and only getInstance is synchronized.
 */
package com.adventnet.sa.server.tag;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.lc.FieldRepository;
import com.adventnet.sa.server.parser.DbUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.search.util.SearchUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Singleton Class that takes care of Adding, Deleting , Modifying Criteria.
 * The criteria's are kept in memory so that the Current LC can be evaluated against
 * existing criteria's without going to the DB.
 */
public class TagCriteria 
{
    /**
     * Numeric comparator codes: ValueAndComparator maps operator text to them, and compare
     * switches on them.
     */
    private static final int EQUALS = 1;
    private static final int NOT_EQUALS = 2;
    private static final int GREATER_THAN = 3;
    private static final int LESS_THAN = 4;
    private static final int LESS_THAN_EQUAL = 5;
    private static final int GREATER_THAN_EQUAL = 6;
    private static final int STARTS_WITH = 7;
    private static final int ENDS_WITH = 8;
    private static final int CONTAINS = 9;
    /**
     * Keys read from the request JSON in handleRequest and showTag.
     */
    private static final String TAG_CRITERIA = "TAGCRITERIA";
    private static final String TAG_NAME = "TAGNAME";
    private static final String TAG_NOTE = "TAGNOTE";
    private static final String USER_INFO = "USERINFO";
    private static final String TAG_ID = "TAGID";
    public static final String TAG_OPERATION = "TAGOPERATION";
    /**
     * Group 1 captures the operator of a clause. The lazy prefix makes the earliest operator win,
     * and at that position the alternatives are tried in order, so for "SEVERITY>=3" it yields
     * ">=" and not ">". The trailing part requires at least one character that is not '$'.
     */
    private Pattern comparatorExtractor = Pattern.compile(".*?(!=|<=|>=|=|<|>|starts with|ends with)[^\\$]+");
    /**
     * Maps tag id to its parsed Criteria. Insertion order is kept, so addTags appends tags in load
     * or add order.
     */
    private LinkedHashMap<Long, Criteria> criteriaList = new LinkedHashMap();
    private HashSet<String> tagNameList = new HashSet();
    /**
     * Created lazily by getInstance, which runs the database load exactly once.
     */
    private static TagCriteria tagCriteria = null;
    private static final Logger LOGGER = Logger.getLogger(TagCriteria.class.getName());

    /**
    * Internal Class used to hold the Criteria value as Name and Object Pair
    */
    public class Criteria 
    {

        /**
         * Maps each trimmed column name to a list of ValueAndComparator. A column named in several
         * clauses gets one holder per clause, and all holders must match in addTags.
         */
        private HashMap store = new HashMap();
        private String tagName;
        private long id;
        private long userID;

        /**
        * @param crtString The delimited string with column name, operator and value
        * @param tagName The name of the Tag
        * @param id The ID of the Tag
        * @param userID The ID of the user who owns the Tag
        */
        Criteria(String crtString, String tagName, long id, long userID) 
        {
            this.tagName = tagName;
            this.id = id;
            criteriaString = crtString;
            // Each '|' piece is one "column operator value" clause. For example,
            // "HOSTNAME=web1,web2|SEVERITY>=3" gives HOSTNAME→[("web1,web2","=")] and
            // SEVERITY→[("3",">=")].
            String[] crtList = crtString.split("\\|");
            this.userID = userID;

            for (String tempCrt : crtList) 
            {

                // matches() needs the whole clause to fit the pattern. If it fails, reset() and
                // find() search for the operator inside the clause instead, so group(1) can still
                // be read.
                Matcher m = comparatorExtractor.matcher(tempCrt);
                boolean status = m.matches();
                if (!status) 
                {
                    m.reset();
                    status = m.find();
                }

                // Splitting on every operator puts the column in slot 0 and the value in slot 1.
                // For "A=b=c" the parts are "A", "b", "c", so the stored value is "b".
                String[] keyValueList = tempCrt.split("(!=|<=|>=|=|<|>|starts with|ends with|contains)");
                String columnName = keyValueList[0];
                String columnValue = keyValueList[1];
                String comparator = m.group(1);

                if (!store.containsKey(columnName.trim())) 
                {
                    List<ValueAndComparator> holders = new ArrayList();
                    holders.add(new ValueAndComparator(columnValue.trim(), comparator.trim()));
                    store.put(columnName.trim(), holders);
                } else {
                    List<ValueAndComparator> holders = (List) store.get(columnName.trim());
                    holders.add(new ValueAndComparator(columnValue.trim(), comparator.trim()));
                }
            }

        }
        /**
         * The raw text exactly as given, before any parsing or trimming.
         */
        private String criteriaString;

        public String getCriteriaString() 
        {
            return criteriaString;
        }

        /**
         * Iteration order follows the HashMap, so the clause order in display strings is not
         * fixed.
         */
        public Iterator getCriteria() 
        {
            return store.entrySet().iterator();
        }

        public String getTagName() 
        {
            return tagName;
        }

        /**
         * Renders the filter as query text. Holders are joined by " AND ". A multi-value holder
         * becomes an OR group in parentheses: HOSTNAME "=" "web1,web2" gives ` ( HOSTNAME="web1"
         * OR  HOSTNAME="web2" ) `, while a single value gives ` HOSTNAME="web1" ` with no
         * parentheses.
         */
        public String getDisplayString() 
        {
            StringBuilder sb = new StringBuilder();
            Iterator itr = this.getCriteria();
            boolean isFirst = true;
            while (itr.hasNext()) 
            {
                Map.Entry<String, List<ValueAndComparator>> e = (Map.Entry) itr.next();
                List<ValueAndComparator> holders = e.getValue();
                Iterator iterator = holders.listIterator();
                while (iterator.hasNext()) 
                {
                    ValueAndComparator holder = (ValueAndComparator) iterator.next();
                    String columnName = e.getKey();
                    // " AND " goes before every holder except the first one across all columns,
                    // because isFirst is cleared after each holder.
                    sb = isFirst ? sb : sb.append(" AND ");
                    // LOGTYPE values are expanded. Each value is replaced by its format names from
                    // FieldRepository, or kept as is when none are found, and then split on
                    // commas. Names with a positive format id become unquoted FORMATID terms; the
                    // rest become quoted HOSTTYPE terms. All terms are ORed inside one
                    // parenthesised group, HOSTTYPE terms first.
                    if ("LOGTYPE".equals(columnName)) 
                    {
                        String[] values = holder.getValue();

                        List<String> hostTypes = new ArrayList();
                        List formatIDList = new ArrayList();

                        for (String value : values) 
                        {
                            String formatNames = FieldRepository.get_instance().getFormatName(value);
                            LOGGER.log(Level.FINE, "FormatNames obtained for value=" + value + " is =" + formatNames);

                            formatNames = formatNames == null ? value : formatNames;

                            String[] sFormatNames = formatNames.split(",");
                            for (String name : sFormatNames) 
                            {
                                // Known formats go to FORMATID, everything else is treated as a host type
                                Long formatID = DbUtil.get_instance().getFormatId(name);
                                // The ternary only picks which list receives the name; the boolean
                                // result is never read.
                                boolean z = formatID != null && formatID > 0 ? formatIDList.add(formatID)
                                        : hostTypes.add("\"" + name + "\"");
                            }
                        }
                        StringBuilder logTypeCrt = new StringBuilder();
                        this.appendContent(logTypeCrt, hostTypes, " HOSTTYPE ", holder.getStrComparator());
                        this.appendContent(logTypeCrt, formatIDList, " FORMATID ", holder.getStrComparator());
                        sb.append(" ( ");
                        sb.append(logTypeCrt.toString());
                        sb.append(" ) ");
                    } else {
                        sb.append(" ");
                        boolean shdAppendOR = false;
                        int totalCrt = holder.getValue().length;
                        sb.append(totalCrt > 1 ? " ( " : "");
                        for (String mCrt : holder.getValue()) 
                        {
                            sb.append(!shdAppendOR ? "" : " OR  ");
                            sb.append(columnName);
                            sb.append(holder.getStrComparator());
                            // EVENTID values are written without quotes; all other columns get
                            // their values wrapped in double quotes.
                            if (!"EVENTID".equals(columnName.trim())) 
                            {
                                sb.append("\"");
                                sb.append(mCrt);
                                sb.append("\"");
                            } else {
                                sb.append(mCrt);
                            }
                            shdAppendOR = true;
                        }
                        sb.append(totalCrt > 1 ? " ) " : "");
                    }

                    sb.append(" ");
                    isFirst = false;
                }
            }
            return sb.toString();
        }

        /**
         * Puts " OR " before a value whenever the builder already has text. The second call in the
         * LOGTYPE branch therefore continues the OR chain started by the first call. The builder
         * is changed in place.
         */
        private void appendContent(StringBuilder sb, List values, String columnName, String comparator) 
        {
            for (Object val : values) 
            {
                sb = sb.length() == 0 ? sb : sb.append(" OR ");
                sb.append(columnName);
                sb.append(" ");
                sb.append(comparator);
                sb.append(" ");
                sb.append(val);
            }
        }

        public long getID() 
        {
            return this.id;
        }

        public long getUID() 
        {
            return this.userID;
        }
    }

    /**
    * Internal class the store the comparator and values separately
    */
    public class ValueAndComparator 
    {

        /**
         * Holds the raw comma-separated value text, the operator code, and the operator text used
         * when rendering.
         */
        String value;
        int comparator;
        String strComparator;

        ValueAndComparator(String value, String comparator) 
        {
            this.value = value;
            this.strComparator = comparator;
            if ("=".equals(comparator)) 
            {
                this.comparator = EQUALS;
            } else if ("!=".equals(comparator)) 
            {
                this.comparator = NOT_EQUALS;
            } else if (">".equals(comparator)) {
                this.comparator = GREATER_THAN;
            } else if ("<".equals(comparator)) {
                this.comparator = LESS_THAN;
            } else if ("<=".equals(comparator)) {
                this.comparator = LESS_THAN_EQUAL;
            } else if (">=".equals(comparator)) {
                this.comparator = GREATER_THAN_EQUAL;
            } else if ("starts with".equals(comparator)) {
                this.comparator = STARTS_WITH;
            } else if ("ends with".equals(comparator)) {
                this.comparator = ENDS_WITH;
            } else if ("contains".equals(comparator)) {
                this.comparator = CONTAINS;
            } else {
                // Operator text not listed above is treated as EQUALS.
                this.comparator = EQUALS;
            }
        }

        /**
         * Splits again on every call and does not trim, so "a, b" yields "a" and " b".
         */
        String[] getValue() 
        {
            return value.split(",");
        }

        int getComparator() 
        {
            return comparator;
        }

        public String getStrComparator() 
        {
            return strComparator;
        }
        
        public String getValueString()
        {
            return value;
        }

        /**
         * Escapes embedded double quotes and then wraps the value, so the value a"b renders as =
         * "a\"b".
         */
        String getDisplayString() 
        {
            String formattedValue = value.replace("\"", "\\\"");
            formattedValue = "\"" + formattedValue + "\"";
            return strComparator + " " + formattedValue;
        }
    }

    /**
     * Private: instances come only from getInstance, and the cache is loaded here.
     */
    private TagCriteria() 
    {
        this.init();
    }

    /**
     * Synchronized so concurrent first calls still create just one instance. Later calls on the
     * instance are not synchronized.
     */
    public static synchronized TagCriteria getInstance() 
    {
        if (tagCriteria == null) {
            tagCriteria = new TagCriteria();
        }
        return tagCriteria;
    }

    /**
     * TAGOPERATION must be present, because switching on a null String throws
     * NullPointerException. ADD answers Success only when addTag reports true. UPDATE answers
     * Success once updateTag returns, since updateTag catches its own failures. A missing TAGID
     * throws JSONException to the caller. Unknown operations return an empty object.
     */
    public JSONObject handleRequest(JSONObject request, boolean isAdmin, Long userId)
            throws JSONException, BaseStatusCode 
    {
        JSONObject response = new JSONObject();
        String operation = request.optString(TAG_OPERATION, null);
        switch (operation) 
        {
            case "ADD":
                String note = request.optString(TAG_NOTE, null);
                if (addTag(
                        request.optString(TAG_CRITERIA, null),
                        request.optString(TAG_NAME, null),
                        note,
                        request.optString(USER_INFO, null),
                        userId)) {
                    response = new JSONObject().put("Success", "true");
                }
                break;
            case "UPDATE":
                note = request.optString(TAG_NOTE, null);
                String tagName = request.optString(TAG_NAME, null);
                Long tagID = request.getLong(TAG_ID);
                updateTag(
                        request.optString(TAG_CRITERIA, null),
                        tagName,
                        note,
                        request.optString(USER_INFO, null),
                        userId, tagID, isAdmin);
                response = new JSONObject().put("Success", "true");
                break;
            case "DELETE":
                response = deleteTag(request, isAdmin, userId);
                break;
            default:
                break;
        }

        return response;
    }

    /**
     * Reads "tagId" and "tagType", which are different keys from TAGID. Type "nt" targets a
     * TagNote row by NOTE_ID; any other type targets a TagDetails row by TAG_ID. Non-admins are
     * also limited to rows whose USER_ID is theirs. Any failure is logged and returns an empty
     * object.
     */
    private JSONObject deleteTag(JSONObject request, boolean isAdminUserType, long userID) 
    {
        JSONObject response = new JSONObject();
        try 
        {
            String tID = request.optString("tagId", null);
            String type = request.optString("tagType", null);
            boolean isNote = "nt".equals(type);
            String tableName = isNote ? "TagNote" : "TagDetails";
            String columnName = isNote ? "NOTE_ID" : "TAG_ID";
            long tagID = Long.parseLong(tID);
            SelectQueryImpl sql = new SelectQueryImpl(new Table(tableName));
            sql.addSelectColumn(new Column(tableName, "*"));
            com.adventnet.ds.query.Criteria tagIDCrt = new com.adventnet.ds.query.Criteria(new Column(tableName, columnName), tagID, 0);
            com.adventnet.ds.query.Criteria userIDCrt = new com.adventnet.ds.query.Criteria(new Column(tableName, "USER_ID"), userID, 0);
            sql.setCriteria(isAdminUserType ? tagIDCrt : tagIDCrt.and(userIDCrt));
            DataObject dobj = DataAccess.get(sql);
            // The select first confirms that a matching row exists. The delete then reuses the
            // same criteria, so an admin can delete any row and other users only their own.
            if (!dobj.isEmpty()) 
            {
                DataAccess.delete(isAdminUserType ? tagIDCrt : tagIDCrt.and(userIDCrt));
                // Only a tag deletion touches the in-memory cache; deleting a note leaves it
                // unchanged.
                if (!isNote) 
                {
                    getInstance().cleanUpTag(tagID);
                }
                response = new JSONObject("true");
            }
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "Exception while deleting Tag: ", exp);
        }
        return response;
    }

    /**
     * Lists every note of a tag as {"notes":[{"noteid":"..","note":"..","addedby":".."}]}. The
     * JSON is built as text from the row values. It returns an empty object when the tag has no
     * notes or any step fails.
     */
    public JSONObject findTag(JSONObject request) 
    {
        JSONObject response = new JSONObject();

        try 
        {
            long tagID = Long.parseLong(request.optString("tagId", null));

            SelectQueryImpl noteSQL = new SelectQueryImpl(new Table("TagNote"));
            noteSQL.addSelectColumn(new Column("TagNote", "*"));
            noteSQL.setCriteria(new com.adventnet.ds.query.Criteria(new Column("TagNote", "TAG_ID"), tagID, 0));

            DataObject dobj = DataAccess.get(noteSQL);
            Iterator itr = dobj.getRows("TagNote");
            StringBuilder sb = null;

            while (itr.hasNext()) 
            {
                Row r = (Row) itr.next();
                long noteID = (long) r.get("NOTE_ID");
                String notes = (String) r.get("TAG_NOTE");
                String addedBy = (String) r.get("ADDED_BY");
                sb = sb == null ? new StringBuilder("{ \"notes\":[") : sb.append(", ");
                sb.append("{ \"noteid\":\"").append(noteID)
                        .append("\",\"note\":\"").append(notes)
                        .append("\",\"addedby\":\"").append(addedBy).append("\"}");
            }

            if (sb != null) 
            {
                try {
                    sb.append("]}");
                    response = new JSONObject(sb.toString());
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, "Exception while creating find response: ", ex);
                }
            }
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "Exception while finding Tag: ", exp);
        }
        return response;

    }

    /**
     * Looks up the cached Criteria by both name and id. It returns an empty object when nothing
     * matches, when TAGID or USERID is missing, or when any step fails.
     */
    public JSONObject showTag(JSONObject request, boolean isAdmin) 
    {
        JSONObject response = new JSONObject();
        try 
        {
            String tagName = request.optString(TAG_NAME, null);
            String tagID = request.optString(TAG_ID, null);
            TagCriteria.Criteria tCrt = this.getTagInfo(tagName, Long.parseLong(tagID));
            LOGGER.log(Level.INFO, "NewSearchHandler ... showTg called for Tag->" + tagName
                    + " and object got is " + tCrt
                    + " criteria String is " + tCrt.getDisplayString());

            // The tag is editable for admins, or when the request's USERID equals the owner id
            // stored in the cache.
            boolean isEditable = isAdmin || Long.valueOf(request.getLong("USERID")).compareTo(Long.valueOf(tCrt.getUID())) == 0;
            StringBuilder sb = new StringBuilder();

            sb.append("{ \"tagname\":\" ").append(tCrt.getTagName()).append("\",");
            sb.append("\"isEditable\":\"").append(isEditable).append("\",");
            StringBuilder noteBuilder = null;
            // Notes are read in their own try block, so a failure here still leaves the tag name
            // and criteria in the response.
            try {
                SelectQueryImpl noteSQL = new SelectQueryImpl(new Table("TagNote"));
                noteSQL.addSelectColumn(new Column("TagNote", "*"));
                noteSQL.addSelectColumn(new Column("TagDetails", "*"));
                String[] columnName = {"TAG_ID"};
                Join tagNoteJoin = new Join("TagNote", "TagDetails", columnName, columnName, 2);
                noteSQL.addJoin(tagNoteJoin);
                com.adventnet.ds.query.Criteria noteSQLCrt = new com.adventnet.ds.query.Criteria(new Column("TagDetails", "TAG_ID"), Long.parseLong(tagID), 0);
                noteSQL.setCriteria(noteSQLCrt);
                // The Range and the sort on ADDED_ON cap how many notes are read and set their
                // order.
                Range noteRange = new Range(1, 20);
                noteSQL.setRange(noteRange);
                noteSQL.addSortColumn(new SortColumn(new Column("TagNote", "ADDED_ON"), false));

                DataObject dobjNote = DataAccess.get(noteSQL);
                LOGGER.log(Level.INFO, "DataObject is " + dobjNote);
                Iterator itr = dobjNote.getRows("TagNote");
                while (itr.hasNext()) 
                {
                    Row noteRow = (Row) itr.next();
                    String note = (String) (noteRow.get("TAG_NOTE"));
                    String addedBy = (String) (noteRow.get("ADDED_BY"));
                    long noteId = (long) (noteRow.get("NOTE_ID"));
                    // Notes that are null or hold the literal text "null" are left out of the
                    // response.
                    if (note != null && !"null".equals(note)) 
                    {
                        noteBuilder = noteBuilder == null ? new StringBuilder("\"notes\" :[") : noteBuilder.append(",  ");
                        noteBuilder.append("{\"note\":\"").append(note).append("\",").append("\"user\":\"").append(addedBy).append("\",").append("\"noteid\":\"").append(noteId).append("\"}");
                    }
                }
            } catch (Exception exp) {
                LOGGER.log(Level.INFO, "Exception while showing Tag: ", exp);
            }

            // The "notes" array and its trailing comma are added only when at least one note
            // passed the filter, so the JSON stays valid without notes.
            if (noteBuilder != null) 
            {
                noteBuilder.append("]");
                sb.append(noteBuilder.toString());
                sb.append(", ");
            }
            sb.append("\"criteria\" :[");
            // The criteria text comes from SearchUtil, not from the cached Criteria, and is placed
            // inside the array brackets as it stands.
            String criteria = SearchUtil.getTagCriteria(Long.parseLong(tagID));
            sb.append(criteria);
            sb.append("]}");
            response = new JSONObject(sb.toString());
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "Exception in Show Tag: ", exp);
        }
        return response;
    }

    /**
     * Writes one TagDetails row, plus one TagNote row only when the note is non-empty and userInfo
     * is non-null. Both rows go through a single DataAccess.add. The cache is updated only after
     * that add succeeds. On any exception it returns false and the cache is left unchanged.
     */
    public boolean addTag(String criteriaString, String tagName, String noteIfAny, String userInfo, Long userID) 
    {
        DataObject tagDetailsDO;
        Row tdRow;
        Row tgNoteRow;
        boolean statusAdded = true;
        LOGGER.log(Level.FINER, "TagCriteria.addTag() ... About to add the criteria string .... " + criteriaString);
        try {
            tagDetailsDO = DataAccess.constructDataObject();
            tdRow = new Row("TagDetails");
            tdRow.set("USER_ID", userID);
            tdRow.set("TAG_NAME", tagName);
            tdRow.set("TAG_CRITERIA", criteriaString);
            tagDetailsDO.addRow(tdRow);
            if (noteIfAny != null && userInfo != null && ! noteIfAny.equals("")) {
                tgNoteRow = new Row("TagNote");
                // The note row takes its TAG_ID from the details row in the same DataObject, which
                // links the two rows before they are added.
                tgNoteRow.set("TAG_ID", tdRow.get("TAG_ID"));
                tgNoteRow.set("TAG_NOTE", noteIfAny);
                tgNoteRow.set("ADDED_BY", userInfo);
                tgNoteRow.set("USER_ID", userID);

                tagDetailsDO.addRow(tgNoteRow);
            }

            LOGGER.log(Level.FINER, " DataObject constructed ...  " + tagDetailsDO);

            tagDetailsDO = DataAccess.add(tagDetailsDO);
            // The tag id is read back from the DataObject returned by add, so the cache key
            // matches the stored row.
            long tagID = (long) tagDetailsDO.getFirstValue("TagDetails", "TAG_ID");
            criteriaList.put(tagID, new Criteria(criteriaString, tagName, tagID, userID));
            tagNameList.add(tagName);
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "Exception while adding Tag: ", exp);
            statusAdded = false;
            LOGGER.log(Level.WARNING, " Error: Unable to add Tag with Name: " + tagName + " and Criteria: " + criteriaString, exp);
        }
        LOGGER.log(Level.FINER, " Finally status of adding the tag is " + statusAdded);
        return statusAdded;
    }

    /**
     * Loads the tag joined to its notes and returns silently if nothing is found. The criteria
     * column is changed only for an admin or the owner. A non-empty note is added in either case.
     * Exceptions are logged and not rethrown.
     */
    public void updateTag(String tagCriteria, String tagName, String tagNote, String userInfo, Long userID, Long tagID, boolean isAdmin) 
    {
        try 
        {
            LOGGER.log(Level.FINER, "TagCriteria.updateTag() called .... ");
            SelectQueryImpl tagSQL = new SelectQueryImpl(new Table("TagDetails"));
            tagSQL.addSelectColumn(new Column("TagDetails", "*"));
            tagSQL.addSelectColumn(new Column("TagNote", "*"));
            tagSQL.setCriteria(new com.adventnet.ds.query.Criteria(new Column("TagDetails", "TAG_ID"), tagID, 0));
            String[] cols = {"TAG_ID"};
            tagSQL.addJoin(new Join("TagDetails", "TagNote", cols, cols, 1));
            DataObject tagDO = DataAccess.get(tagSQL);
            LOGGER.log(Level.FINER, "TagCriteria.updateTag() .... tagDO is-->" + tagDO);
            if (tagDO.isEmpty()) {
                return;
            }
            Row tagDetailsRow = null;
            if (tagDO.getTableNames().contains("TagDetails")) 
            {
                tagDetailsRow = tagDO.getFirstRow("TagDetails");

                boolean isEditable = isAdmin || userID.compareTo((Long) tagDetailsRow.get("USER_ID")) == 0;
                if (isEditable) 
                {
                    tagDetailsRow.set("TAG_CRITERIA", tagCriteria);
                    tagDO.updateRow(tagDetailsRow);
                }
            }
            // tagDetailsRow is still null here if the result held no TagDetails table. Reading its
            // TAG_ID then throws, and the outer catch logs the exception.
            if (tagNote != null && !tagNote.equals("")) {
                Row tagNoteRow = new Row("TagNote");
                tagNoteRow.set("TAG_ID", tagDetailsRow.get("TAG_ID"));
                tagNoteRow.set("TAG_NOTE", tagNote);
                if (userInfo != null) {
                    tagNoteRow.set("ADDED_BY", userInfo);
                }
                tagNoteRow.set("USER_ID", userID);

                tagDO.addRow(tagNoteRow);
            }
            LOGGER.log(Level.FINER, "TagCriteria.updateTag() final DO is -->" + tagDO);
            tagDO = DataAccess.update(tagDO);
            // The cached entry is rebuilt from the passed criteria text, with the name and owner
            // taken from the stored row.
            criteriaList.put(tagID, new Criteria(tagCriteria, (String) tagDetailsRow.get("TAG_NAME"), tagID, (Long) tagDetailsRow.get("USER_ID")));
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "Exception while updating Tag: ", exp);
        }
    }

    /**
     * Replaces the cache entry only and writes nothing to the database. The criteria text is
     * parsed with the same clause rules as everywhere else.
     */
    public void updateCriteriaList(Long tagID, String tagCriteria, String tagName, Long userID) 
    {
        criteriaList.put(tagID, new Criteria(tagCriteria, tagName, tagID, userID));
    }

    /**
     * Returns false for a null id or an id not in the cache. Otherwise it drops the entry and
     * removes its name from tagNameList.
     */
    public boolean cleanUpTag(Long tagID) 
    {
        if (tagID == null) {
            return false;
        }
        Criteria crt = criteriaList.get(tagID);
        if (crt == null) {
            return false;
        }
        String tagName = crt.getTagName();
        criteriaList.remove(tagID);
        tagNameList.remove(tagName);
        return true;
    }

    private void init() 
    {
        this.loadTagDetailsFrmDB();
    }

    /**
     * Fills both caches from every TagDetails row. The catch sits outside the loop, so one row
     * that fails to parse stops the load, and only the rows before it stay cached.
     */
    private void loadTagDetailsFrmDB() 
    {
        DataObject tagDO;
        String criteriaString;
        String tagName;
        try 
        {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("TagDetails"));
            sql.addSelectColumn(new Column("TagDetails", "*"));
            tagDO = DataAccess.get(sql);
            LOGGER.log(Level.FINER, "DataObject obtained is " + tagDO);
            if (!tagDO.isEmpty()) {
                Iterator itr = tagDO.getRows("TagDetails");
                while (itr.hasNext()) {
                    Row tagRow = (Row) itr.next();
                    criteriaString = (String) tagRow.get("TAG_CRITERIA");
                    tagName = (String) tagRow.get("TAG_NAME");
                    Long tagID = (Long) tagRow.get("TAG_ID");
                    criteriaList.put(tagID, new Criteria(criteriaString, tagName, tagID, (Long) tagRow.get("USER_ID")));
                    tagNameList.add(tagName);
                }
            }
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Error: Unable to load the tag Details from DB ", exp);
        }
    }

    /**
    * Call this method before Indexing to know which all tags to be set to the Current LC
    * @param fieldVsValue The Map with FieldName vs Current LC values
    */
    public void addTags(HashMap fieldVsValue) 
    {
        LOGGER.log(Level.FINER, "Size = " + criteriaList.size());
        Collection<Criteria> criteriaAsCollection = criteriaList.values();
        Iterator criteriaItr = criteriaAsCollection.iterator();
        Criteria crtObj;
        ListIterator iterator;
        List<ValueAndComparator> holders;
        ValueAndComparator holder;
        String valueFromMap;
        String tagVal;
        boolean match;
        boolean isMatched;
        long curr = System.currentTimeMillis();
        while (criteriaItr.hasNext()) {
            crtObj = (Criteria) criteriaItr.next();
            isMatched = true;

            Iterator itr = crtObj.getCriteria();
            // The label lets a failed holder end the checks for the whole tag, not just for the
            // current column.
            l1:
            while (itr.hasNext()) {
                Map.Entry<String, List<ValueAndComparator>> e = (Map.Entry) itr.next();
                holders = e.getValue();
                iterator = holders.listIterator();
                while (iterator.hasNext()) {
                    holder = (ValueAndComparator) iterator.next();

                    valueFromMap = (String) fieldVsValue.get(e.getKey());
                    if (valueFromMap == null) {
                        isMatched = false;
                        break l1;
                    }

                    // Highlight markup is stripped and the value trimmed first, so text from
                    // search results compares like plain text.
                    valueFromMap = checkAndRemoveHighlighterTags(valueFromMap.trim());
                    match = compare(valueFromMap, holder.getValue(), holder.getComparator());
                    if (!match) {
                        isMatched = false;
                        break l1;
                    }
                }
            }

            if (isMatched) 
            {
                tagVal = (String) fieldVsValue.get("Tag");

                String toAdd = crtObj.getTagName() + "|" + crtObj.getID();
                // Existing tags are kept, and each new entry is joined with a comma. For example,
                // "Old|2" becomes "Old|2,Critical|7".
                tagVal = tagVal == null ? toAdd : tagVal + "," + toAdd;
                fieldVsValue.put("Tag", tagVal);
            }
        }
    }

    /**
     * Removes the literal highlight tags. The patterns contain no regex metacharacters, so
     * replaceAll acts as plain text replacement here.
     */
    private String checkAndRemoveHighlighterTags(String valueFromMap) 
    {
        long start = System.currentTimeMillis();
        valueFromMap = valueFromMap.replaceAll("<em class='searchNewHighLight'>", "");
        valueFromMap = valueFromMap.replaceAll("</em>", "");
        LOGGER.log(Level.FINE, "Total Time Taken is = " + (System.currentTimeMillis() - start));
        return valueFromMap;
    }

    /**
     * EQUALS and NOT_EQUALS compare exact, case-sensitive text. NOT_EQUALS is true when the field
     * differs from any one value: field "a" against "a,b" gives true because "a" differs from "b".
     * STARTS_WITH, ENDS_WITH and CONTAINS ignore case and pass when any value matches. A null
     * field value gives false.
     */
    private boolean compare(String valueFromMap, String[] givenValues, int comparator) 
    {
        boolean toReturn = false;

        String valueFromMapInLowerCase = valueFromMap != null ? valueFromMap.toLowerCase() : null;

        if (valueFromMapInLowerCase == null) 
        {
            return false;
        }

        switch (comparator) {
            case EQUALS:

                for (String toCompareWith : givenValues) 
                {
                    if (valueFromMap.equals(toCompareWith)) {
                        toReturn = true;
                        break;
                    }
                }
                break;
            case NOT_EQUALS:
                for (String toCompareWith : givenValues) 
                {
                    if (!valueFromMap.equals(toCompareWith)) {
                        toReturn = true;
                        break;
                    }
                }
                break;
            case GREATER_THAN:
                // The ordering operators use only the first value. They compare as ints when both
                // sides parse; otherwise they fall back to String.compareTo. So "10" > "9" is true
                // as numbers, but "10" against "9a" compares as text, where "10" sorts before
                // "9a".
                String givenValue = givenValues[0];
                try {
                    int currVal = Integer.parseInt(valueFromMap);
                    int compareWith = Integer.parseInt(givenValue);
                    toReturn = currVal > compareWith;
                } catch (Exception exp) {
                    toReturn = valueFromMap.compareTo(givenValue) > 0;
                }
                break;
            case LESS_THAN:
                givenValue = givenValues[0];
                try {
                    int currVal = Integer.parseInt(valueFromMap);
                    int compareWith = Integer.parseInt(givenValue);
                    toReturn = currVal < compareWith;
                } catch (Exception exp) {
                    toReturn = valueFromMap.compareTo(givenValue) < 0;
                }
                break;
            case LESS_THAN_EQUAL:
                givenValue = givenValues[0];
                try {
                    int currVal = Integer.parseInt(valueFromMap);
                    int compareWith = Integer.parseInt(givenValue);
                    toReturn = currVal <= compareWith;
                } catch (Exception exp) {
                    toReturn = valueFromMap.compareTo(givenValue) <= 0;
                }
                break;
            case GREATER_THAN_EQUAL:
                givenValue = givenValues[0];
                try {
                    int currVal = Integer.parseInt(valueFromMap);
                    int compareWith = Integer.parseInt(givenValue);
                    toReturn = currVal >= compareWith;
                } catch (Exception exp) {
                    toReturn = valueFromMap.compareTo(givenValue) >= 0;
                }
                break;
            case STARTS_WITH:
                for (String toCompareWith : givenValues) {
                    if (valueFromMapInLowerCase.startsWith(toCompareWith.toLowerCase())) {
                        toReturn = true;
                        break;
                    }
                }
                break;
            case ENDS_WITH:
                for (String toCompareWith : givenValues) {
                    if (valueFromMapInLowerCase.endsWith(toCompareWith.toLowerCase())) {
                        toReturn = true;
                        break;
                    }
                }
                break;
            case CONTAINS:
                for (String toCompareWith : givenValues) {
                    if (valueFromMapInLowerCase.indexOf(toCompareWith.toLowerCase()) >= 0) {
                        toReturn = true;
                        break;
                    }
                }
                break;
            default:
                toReturn = false;
        }
        return toReturn;
    }

    /**
     * Returns a shallow copy, so callers cannot change the cached name set. The copy holds the
     * names of all tags.
     */
    public Set getTagNames(Long userId) 
    {
        LOGGER.log(Level.FINER, "TagCriteria.getTagNames() Called ... returning .... " + tagNameList);
        return (HashSet) tagNameList.clone();
    }

    /**
     * Returns null for an unknown name. Otherwise it ORs the display strings of every tag sharing
     * that name, each in parentheses, and adds outer parentheses only when more than one tag
     * matched.
     */
    public String getCriteria(String tagName) 
    {
        if (!tagNameList.contains(tagName)) {
            return null;
        }
        Criteria crtObj;

        StringBuilder tagCriteria = null;
        int count = 0;
        Collection<Criteria> criteriaAsCollection = criteriaList.values();
        Iterator itr = criteriaAsCollection.iterator();
        while (itr.hasNext()) {
            crtObj = (Criteria) itr.next();
            String currentTagName = crtObj.getTagName();
            if (currentTagName.equals(tagName)) {
                count++;
                tagCriteria = tagCriteria == null ? new StringBuilder() : tagCriteria.append(" OR ");
                tagCriteria.append(" ( ");
                tagCriteria.append(crtObj.getDisplayString());
                tagCriteria.append(" ) ");
            }
        }
        return count > 1 ? " ( " + tagCriteria.toString() + " ) " : tagCriteria.toString();
    }

    /**
     * Both the name and the id must match. The whole cache is scanned and the last match is kept.
     * It returns null when nothing matches.
     */
    public Criteria getTagInfo(String tagName, long tagID) 
    {
        Criteria crtObj;
        Criteria toReturn = null;
        Collection<Criteria> criteriaAsCollection = criteriaList.values();
        Iterator itr = criteriaAsCollection.iterator();
        while (itr.hasNext()) 
        {
            crtObj = (Criteria) itr.next();
            String currentTagName = crtObj.getTagName();
            LOGGER.log(Level.FINER, "TagCriteria.getTagInfo() TagID passed from client is -->" + tagID + " and ID obtained from object is -->" + crtObj.getID());
            if (currentTagName.equals(tagName) && Long.valueOf(crtObj.getID()).compareTo(Long.valueOf(tagID)) == 0) {
                toReturn = crtObj;
            }
        }
        LOGGER.log(Level.FINER, "TagCriteria.getTagInfo() ... finally about to return the value is --->" + toReturn);
        return toReturn;
    }

    public static void main(String[] args) 
    {
    }

}
