/*
 * Picks a sub-format for an IIS-style log by loading the identity rules that match the criteria,
 * finding the "#Fields:" header among the header lines, and parsing the line after it into named
 * fields. Each rule's regex is tested against the field named in its APPLY_ON column, in PRIORITY
 * order. The first rule that matches supplies the sub-format id from its joined mapping row;
 * otherwise parentFormatID is returned. The header lines and the scan limit maxCheckLine come from
 * the base class, and any exception is logged and also yields parentFormatID.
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
import com.calvodex.ela.server.importlog.parser.field.extractor.LogFieldExtractor;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IISSubFormatIdentifier extends BaseSubFormatIdentifier {
    private static IISSubFormatIdentifier iisSubFormatIdentifier=null;
    /**
     * The instance is created on the first call, and every later call returns that same object.
     */
    public static IISSubFormatIdentifier getInstance(){
        if(iisSubFormatIdentifier==null){
            iisSubFormatIdentifier=new IISSubFormatIdentifier();
        }
        return iisSubFormatIdentifier;
    }
    /**
     * headerIndex is where the search for the header starts. The declared DataAccessException
     * cannot escape, because everything runs inside a try that catches Exception.
     */
    public Long getChildFormatId(Criteria criteria, Integer headerIndex, Long parentFormatID) throws DataAccessException {
        try {
            // The anchor makes "#Fields:" count only as a prefix at the start of the line, not
            // anywhere inside it.
            Pattern fieldsPattern=Pattern.compile("^#Fields:");
            LogFieldExtractor logFieldExtractor=null;
            String nextLine = "";
            SelectQuery subRulesSelectQuery = new SelectQueryImpl(Table.getTable("ELAImportSubIdentityRules"));
            // Joining each rule to its mapping row lets the target format id be read without a
            // second query.
            subRulesSelectQuery.addJoin(new Join("ELAImportSubIdentityRules", "Parser_Locale2FormatMapping", new String[]{"FORMATMAP_ID"}, new String[]{"LOCALEMAP_ID"}, 2));
            subRulesSelectQuery.addSelectColumn(Column.getColumn("Parser_Locale2FormatMapping", "*"));
            subRulesSelectQuery.addSelectColumn(Column.getColumn("ELAImportSubIdentityRules", "*"));
            // Rules are ordered by PRIORITY so that the first matching rule in the loop below
            // wins.
            subRulesSelectQuery.addSortColumn(new SortColumn(Column.getColumn("ELAImportSubIdentityRules", "PRIORITY"), true));
            subRulesSelectQuery.setCriteria(criteria);
            DataObject subRuleDataObject = PERSISTENCELITE.get(subRulesSelectQuery);
            if (!subRuleDataObject.isEmpty()) {
                // locate the "#Fields:" header line and build the field extractor from it
                while(headerIndex < maxCheckLine){
                    nextLine = headerLines.get(headerIndex);
                    boolean find=fieldsPattern.matcher(nextLine).find(0);
                    if(find){
                        logFieldExtractor=new LogFieldExtractor(parentFormatID,nextLine);
                        Map<String,Object> extractedFields=new Hashtable<String, Object>();
                        logFieldExtractor.extractFields(extractedFields,nextLine);
                        break;
                    }
                    headerIndex++;
                }
                // the line following the header holds the first data record
                nextLine = headerLines.get(++headerIndex);
                HashMap<String,Object> extractedFields=new HashMap<String, Object>();
                logFieldExtractor.extractFields(extractedFields,nextLine);
                Iterator subRulesIterator = subRuleDataObject.getRows("ELAImportSubIdentityRules");
                while (subRulesIterator.hasNext()) {
                    Row subRuleRow = (Row) subRulesIterator.next();
                    Row localeFormatMapRow = subRuleDataObject.getRow("Parser_Locale2FormatMapping", subRuleRow);
                    // The sub-format id is taken from the mapping row's LOCALEMAP_ID column.
                    Long subFormatId = Long.parseLong(localeFormatMapRow.get("LOCALEMAP_ID").toString());
                    String applyOn=(String)subRuleRow.get("APPLY_ON");
                    String subRegex = (String) subRuleRow.get("REGEX_PATTERN");
                    // A rule whose APPLY_ON field is absent from the data line gets null here and
                    // is skipped without compiling its regex.
                    String fieldValue=(String)extractedFields.get(applyOn);
                    Matcher subMatcher = fieldValue!=null ? Pattern.compile(subRegex).matcher(fieldValue) : null;
                    // find() matches anywhere in the value unless the rule's regex is anchored, so
                    // a pattern such as "\.aspx" matches a field value of "/a/b.aspx".
                    if( fieldValue!=null && subMatcher.find(0)) {
                        return subFormatId;
                    }
                }
                // No rule matched the data line, so the parent format stands.
                return parentFormatID;
            }
        } catch(Exception e){
         // If no "#Fields:" line is found before maxCheckLine, logFieldExtractor stays null and
         // the later extractFields call throws, which lands here.
         Logger.getLogger(IISSubFormatIdentifier.class.getName()).info("Exception occurred. "+e.toString());
            e.printStackTrace();
        }
        return parentFormatID;
    }
}
