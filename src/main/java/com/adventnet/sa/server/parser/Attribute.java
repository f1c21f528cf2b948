package com.adventnet.sa.server.parser;

/**
 * A field a parser rule takes from its match: the regex group number and the field name.
 */
public class Attribute extends com.calvodex.itsf.common.log.parser.Attribute {

    private static final long serialVersionUID = 1L;

    public Attribute(Integer groupNumber, String groupName) {
        super(groupNumber, groupName);
    }
}
