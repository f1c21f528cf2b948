/*
 * Holds the keys, writer suffixes, operators and row limit for the Lucene index and its query
 * criteria. DIRECTORY_NAME is computed once when the class loads, and the row limit is private
 * behind a getter.
 */
package com.calvodex.fileauditplus.constants;

import java.io.File;

public class LuceneConstants {

    public static final String GROUP_BY_NEEDED = "GROUP_BY_NEEDED";
    /**
     * Read once at class load, so changing server.dir later has no effect; if the property is
     * unset, the path begins with the text "null".
     */
    public static final String DIRECTORY_NAME = System.getProperty("server.dir") + File.separator + "lucene";
    public static final String DATA_DIR_NAME = "TABLE_LIST";
    public static final String FACET_INDEX_WRITER = "_Facet_Count_writer";
    public static final String FACET_TAXONOMY_WRITER = "_Facet_Count";
    public static final String FACET_ASSOCIATION_INDEX_WRITER = "_Facet_Association_Writer_";
    public static final String FACET_ASSOCIATION_TAXONOMY_WRITER = "_Facet_Association_";
    public static final String INDEX_SEARCHER = "indexSearcher";
    private static final int MAX_LIMIT = 300000;
    /**
     * Range operators are symbols, while equality checks use the words EQUAL and NOT_EQUAL.
     */
    public static final String LESS_THAN = "<";
    public static final String GREATER_THAN = ">";
    public static final String LESS_THAN_EQUAL = "<=";
    public static final String GREATER_THAN_EQUAL = ">=";
    public static final String LHS = "LHS";
    public static final String RHS = "RHS";
    public static final String OPERATOR = "Operator";
    public static final String TABLE_NAME = "TABLE_NAME";
    public static final String EQUAL = "EQUAL";
    public static final String NOT_EQUAL = "NOT_EQUAL";
    public static final String ENCLOSE_PARENTHESIS = "ENCLOSE_PARENTHESIS";
    public static final String OR_CRIT = "OR_CRIT";

    /**
     * Returns the fixed limit of 300000; callers cannot change it.
     */
    public static int getMaxLimit(){
        return MAX_LIMIT;
    }

}
