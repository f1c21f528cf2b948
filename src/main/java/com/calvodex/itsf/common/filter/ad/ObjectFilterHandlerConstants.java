/*
 * Holds the string constants that describe each object category of the filter: its filter table,
 * the details table it is searched in, the keys for its tab and title, the search column, the
 * criteria id and title, and the object-type label written into result rows. ObjectFilterHandler
 * reads them to build tab descriptors, and the table models use them to build and tag their
 * queries.
 */
package com.calvodex.itsf.common.filter.ad;

public class ObjectFilterHandlerConstants {
    /**
     * Filter table names, one per category, sent to the client as TABLENAME.
     */
    public final static String DC_TABLENAME ="OBJECT_FILTER_DATA_DC";
    public final static String MS_TABLENAME ="OBJECT_FILTER_DATA_MS";
    public final static String WS_TABLENAME ="OBJECT_FILTER_DATA_WS";
    public final static String USERS_TABLENAME ="OBJECT_FILTER_DATA_USERS";
    public final static String GROUPS_TABLENAME ="OBJECT_FILTER_DATA_GROUPS";
    public final static String OU_TABLENAME ="OBJECT_FILTER_DATA_OU";
    public final static String COMPUTERS_TABLENAME ="OBJECT_FILTER_DATA_COMPUTERS";

    /**
     * Tables the table models query. DC, MS, WS and COMPUTERS all name the same table, so those
     * categories differ only in the criteria each model adds, as DCModel does.
     */
    public final static String DC_SEARCHTABLENAME ="ELADomainComputerDetails";
    public final static String MS_SEARCHTABLENAME ="ELADomainComputerDetails";
    public final static String WS_SEARCHTABLENAME ="ELADomainComputerDetails";
    public final static String USERS_SEARCHTABLENAME ="ELADomainUserDetails";
    public final static String GROUPS_SEARCHTABLENAME ="ELADomainGroupDetails";
    public final static String OU_SEARCHTABLENAME ="ELAOuContainerGeneralDetails";
    public final static String COMPUTERS_SEARCHTABLENAME ="ELADomainComputerDetails";

    /**
     * Dotted key strings sent as TABNAME, one per tab.
     */
    public final static String DC_TABNAME ="its.common.objFilter_DC";
    public final static String MS_TABNAME ="its.common.objFilter_MS";
    public final static String WS_TABNAME ="its.common.objFilter_WS";
    public final static String COMPUTERS_TABNAME ="its.common.objFilter_COMPUTERS";
    public final static String USERS_TABNAME ="its.common.objFilter_USERS";
    public final static String GBU_TABNAME ="its.common.objFilter_GBU";
    public final static String OUBU_TABNAME ="its.common.objFilter_OUBU";
    public final static String GROUPS_TABNAME ="its.common.objFilter_GROUPS";
    public final static String OU_TABNAME ="its.common.objFilter_OU";

    /**
     * Sent as OBJECTTITLE; the DC, MS, WS and Computers tabs all share COMPUTERS_TITLE.
     */
    public final static String COMPUTERS_TITLE ="its.common.objFilter_title_COMPUTERS";
    public final static String USERS_TITLE ="its.common.objFilter_title_USERS";
    public final static String GROUPS_TITLE ="its.common.objFilter_title_GROUPS";
    public final static String OU_TITLE ="its.common.objFilter_title_OU";

    /**
     * Column searched on; getComponentData passes SEARCHBY_NAME for every category, and the models
     * select that same column.
     */
    public final static String SEARCHBY_NAME ="NAME";
    public final static String SEARCHBY_SAMACCOUNTNAME ="SAMACCOUNTNAME";

    /**
     * Sent as CRITERIAID; DC, MS and WS share hostname.
     */
    public final static String USERS_CRITERIAID ="targetuser";
    public final static String COMPUTERS_CRITERIAID ="targetmachine";
    public final static String GROUPS_CRITERIAID ="groupname";
    public final static String OU_CRITERIAID ="objectvaluename";
    public final static String DC_MS_WS_CRITERIAID ="hostname";

    public final static String USERS_CRITERIATITLE ="UserName";
    public final static String COMPUTERS_CRITERIATITLE ="New Account Name";
    public final static String GROUPS_CRITERIATITLE ="Groupname";
    public final static String OU_CRITERIATITLE ="OU Name";
    public final static String DC_CRITERIATITLE ="Source Computer";
    public final static String MS_CRITERIATITLE ="Source Computer";
    public final static String WS_CRITERIATITLE ="Source Computer";

    /**
     * Type labels that processObjectType stores on each result row.
     */
    public final static String OBJECTTYPE_DC ="Domain Controller";
    public final static String OBJECTTYPE_MS ="Member Server";
    public final static String OBJECTTYPE_WS ="Workstation";
    public final static String OBJECTTYPE_USER ="User";
    public final static String OBJECTTYPE_GROUP ="Group";
    public final static String OBJECTTYPE_COMPUTER ="Computer";
    public final static String OBJECTTYPE_OU ="Organizational Unit";
    /**
     * Suffix of the row key, joined to the search table name with an underscore.
     */
    public final static String OBJECTTYPE_STRING ="OBJECTTYPE";

}
