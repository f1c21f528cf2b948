/*
 * Holds the string keys and fixed values shared by the XML log import code. The COLUMN_ names
 * label fields of the import configuration and also serve as keys of the JSON handed to field
 * transforms. BaseXMLParser.logBuilder puts the node name, attribute value and index field name
 * under COLUMN_NODE_NAME, COLUMN_ATTRIBUTE_VALUE and COLUMN_FIELD_NAME. The nested class groups
 * XML parser property names.
 */
package com.calvodex.itsf.common.logcollection.importlog.xml.constants;

public class XMLImportConstants {

    public static final String COLUMN_LOG_STARTING_NODE = "LOG_STARTING_NODE";
    public static final String COLUMN_GROUP_STARTING_NODE = "GROUP_STARTING_NODE";
    public static final String COLUMN_FORMAT_ID = "FORMAT_ID";
    public static final String COLUMN_LOCALE_MAP_ID = "LOCALEMAP_ID";
    public static final String COLUMN_FORMAT_HANDLER_ID = "FORMAT_HANDLER_ID";
    public static final String COLUMN_XML_FORMAT_ID = "XML_FORMAT_ID";
    public static final String COLUMN_FORMAT_NAME = "FORMAT_NAME";
    public static final String COLUMN_HANDLER_ID = "HANDLER_ID";
    public static final String COLUMN_HANDLER_CLASS = "HANDLER_CLASS";
    public static final String COLUMN_NODE_TYPE = "NODE_TYPE";
    public static final String COLUMN_NODE_ID = "NODE_ID";
    public static final String COLUMN_NODE_NAME = "NODE_NAME";
    public static final String COLUMN_PARENT_NODE = "PARENT_NODE_NAME";
    public static final String COLUMN_ATTRIBUTE_NAME = "ATTRIBUTE_NAME";
    public static final String COLUMN_ATTRIBUTE_VALUE = "ATTRIBUTE_VALUE";
    public static final String COLUMN_IS_CHARACTER = "IS_CHARACTER";
    public static final String COLUMN_TRANSFORM_ID = "TRANSFORM_ID";
    public static final String COLUMN_FIELD_ID = "FIELD_ID";
    public static final String COLUMN_ID = "ID";
    /**
     * The value is NAME, not FIELD_NAME, so a transform reading the index field name from its JSON
     * must look up NAME.
     */
    public static final String COLUMN_FIELD_NAME = "NAME";
    public static final String COLUMN_LOOKUP_FIELD = "LOOKUP_FIELD";
    public static final String COLUMN_REFERENCE_FORMAT_ID = "REFERENCE_FORMAT_ID";
    public static final String COLUMN_TRANSFORM_CLASS = "TRANSFORM_CLASS";
    public static final String COLUMN_TRANSFORM_ARG_NAME = "TRANSFORM_ARG_NAME";
    public static final String COLUMN_TRANSFORM_ARG_VALUE = "TRANSFORM_ARG_VALUE";
    public static final String COLUMN_TRANS_ID= "TRANS_ID";

    /**
     * Pattern in java.time/SimpleDateFormat letters: four-digit year, month and day, then 24-hour
     * hours, minutes and seconds.
     */
    public static final String INDEX_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String TIME_EPOCH = "EPOCH";
    /**
     * With MULTI_VALUE_START and MULTI_VALUE_END, values a and b render as (a, b).
     */
    public static final String MULTI_VALUE_SEPARATOR = ", ";
    public static final String MULTI_VALUE_START = "(";
    public static final String MULTI_VALUE_END = ")";
    public static final String COLUMN_TIME_FORMAT = "TIME_FORMAT";
    public static final String COLUMN_DEFAULT_VALUE = "DEFAULT_VALUE";
    public static final String PRIORITY = "PRIORITY";
    public static final String COLUMN_IDENTIFIER_PATH = "IDENTIFIER_PATH";
    public static final String COLUMN_IDENTIFIER_HANDLER = "IDENTIFIER_HANDLER";

    public static class XMLProperties {
        /**
         * JAXP property name that caps how many entity expansions a parser allows;
         * ENTITY_EXPANSION_LIMIT_VALUE gives the cap.
         */
        public static final String ENTITY_EXPANSION_LIMIT_PROPERTY = "http://www.oracle.com/xml/jaxp/properties/entityExpansionLimit";
        public static final int ENTITY_EXPANSION_LIMIT_VALUE = 100;
        /**
         * Xerces feature name that, when set to true, makes the parser reject any document
         * containing a DOCTYPE declaration.
         */
        public static final String DISALLOW_DOCTYPE_PROPERTY = "http://apache.org/xml/features/disallow-doctype-decl";
    }
}
