/*
 * Resolves a chain of nested sub-formats by walking the header lines one at a time. At each level
 * it loads the rules for the given criteria in PRIORITY order and tests each regex against the
 * current line. On the first match it narrows to that rule's children and recurses on the next
 * line, with the matched format as the new parent. With no match it recurses on the next line with
 * the same rules and parent, and it stops at the limits checked in the guard or when no rules come
 * back.
 */
package com.calvodex.ela.server.importlog.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubFormatIdentifier extends BaseSubFormatIdentifier {
    private static SubFormatIdentifier subFormatIdentifier=null;

    /**
     * The instance is created on the first call and is then shared by every caller.
     */
    public static SubFormatIdentifier getInstance(){
        if(subFormatIdentifier==null){
            subFormatIdentifier=new SubFormatIdentifier();
        }
        return subFormatIdentifier;
    }
    public Long getChildFormatId(Criteria criteria, Integer headerIndex, Long parentFormatID) throws DataAccessException {
        if(criteria==null || headerIndex==null || headerIndex<1 || headerIndex>=maxCheckLine) return parentFormatID;
        SelectQuery subRulesSelectQuery = new SelectQueryImpl(Table.getTable("ELAImportSubIdentityRules"));
        subRulesSelectQuery.addJoin(new Join("ELAImportSubIdentityRules", "Parser_Locale2FormatMapping", new String[]{"FORMATMAP_ID"}, new String[]{"LOCALEMAP_ID"}, 2));
        subRulesSelectQuery.addSelectColumn(Column.getColumn("Parser_Locale2FormatMapping", "*"));
        subRulesSelectQuery.addSelectColumn(Column.getColumn("ELAImportSubIdentityRules", "*"));
        subRulesSelectQuery.addSortColumn(new SortColumn(Column.getColumn("ELAImportSubIdentityRules", "PRIORITY"), true));
        subRulesSelectQuery.setCriteria(criteria);
        DataObject subRuleDataObject = PERSISTENCELITE.get(subRulesSelectQuery);
        if(!subRuleDataObject.isEmpty()) {
            Iterator subRulesIterator = subRuleDataObject.getRows("ELAImportSubIdentityRules");
            // Only this one header line is tested at this level, read once before looping over the
            // rules.
            String nextLine = headerLines.get(headerIndex);
            while(subRulesIterator.hasNext()) {
                Row subRuleRow = (Row)subRulesIterator.next();
                Row localeFormatMapRow = subRuleDataObject.getRow("Parser_Locale2FormatMapping", subRuleRow);
                // The matched rule's RULE_ID becomes the parent that selects the next level of
                // rules.
                Long subRuleId = Long.parseLong(subRuleRow.get("RULE_ID").toString());
                Long subFormatId = Long.parseLong(localeFormatMapRow.get("FORMAT_ID").toString());
                String subRegex = (String)subRuleRow.get("REGEX_PATTERN");
                Matcher subMatcher = Pattern.compile(subRegex).matcher(nextLine);
                if(subMatcher.find(0)) {
                    // Narrows the next level to rules whose PARENT_RULE_ID is the matched rule.
                    criteria = new Criteria(Column.getColumn("ELAImportSubIdentityRules", "PARENT_RULE_ID"), subRuleId, 0);
                    return this.getChildFormatId(criteria, ++headerIndex, subFormatId);
                }
            }
            // With no match on this line, the same rules are retried on the following line, so a
            // rule can match later in the header.
            return this.getChildFormatId(criteria, ++headerIndex, parentFormatID);
        }else {
            return parentFormatID;
        }
    }
}
