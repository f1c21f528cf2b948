/*
 * Names the NODE_TYPE groups of import nodes; get() returns the string that XMLCommonDetailsParser
 * uses as a key into getNodeDetails().
 */
package com.calvodex.itsf.common.logcollection.importlog.xml.constants;

/**
 * NODE_TYPE values of the XML import nodes
 */
public enum XMLNodeTypes {
    COMMON ("COMMON"),
    GROUP ("GROUP"),
    LOG ("LOG"),
    PARENT ("PARENT");

    String xmlNodeType;

    public String get() {
        return this.xmlNodeType;
    }

    XMLNodeTypes(String xmlNodeType) {
        this.xmlNodeType = xmlNodeType;
    }
}
