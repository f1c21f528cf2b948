package com.calvodex.ads.fw.common.table.constants;

/**
 * How a key-based search compares a key's text with the searched text.
 */
public enum SearchCondition {
    CONTAINS_IGNORE_CASE, EQUALS_IGNORE_CASE
}
