package com.calvodex.apminsight.framework.datamgmt;

/**
 * The kinds of data a table type holds: raw metric values as agents report them, and meta data
 * describing single items such as traces.
 */
public enum DataType {
    RAW,
    META
}
