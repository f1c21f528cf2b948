package com.calvodex.rmp.es;

public class ESConstants {

    /** Name under which the node on this machine is shown. */
    public static final String LOCALHOST_NODE_NAME = "localhost";

    /** Mapping type of every document. */
    public static final String DOC_TYPE = "doc";
}
