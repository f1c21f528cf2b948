/*
 * Holds shared string keys and integer codes; interface fields are implicitly public, static and
 * final, so implementing classes can use them unqualified. The integers fall into groups for
 * logical joins, field kinds and match conditions, and no value repeats across the groups.
 */
package com.calvodex.ela.server.adsreports.query;

public interface QueryConstants {
    String LOGIC = "logic";
    String IS_ARRAY	= "isArr";
    String CRITERIA	= "crit";
    String KEY = "key";
    String VALUE = "value";
    String CONDITION = "condi";

    // Constants

    final int AND = 111;
    final int OR = 100;

    final int NUMBER = 101;
    final int TEXT = 102;
    final int SELECT = 103;

    final int EQUALS = 1;
    final int NOT_EQUALS = 2;
    final int STARTS = 3;
    final int CONTAINS = 4;
    final int BETWEEN = 5;

    final int PARTIAL_EQUALS = 6;
    final int PARTIAL_CONTAINS = 7;
    final int NOT_STARTS = 8;
    final int NOT_CONTAINS = 9;
    final int NOT_BETWEEN = 10;

    final int LESS_THAN = 11;
    final int GREATOR_THAN = 12;

    final int MATCHES = 13;
    final int NOT_MATCHES = 14;

    final int ENDS = 15;
    final int NOT_ENDS = 16;

    final int IS_EXISTS = 17;
    final int IS_NOT_EXISTS = 18;
}
