/*
 * Gives each request parameter kind (header, query, path) a fixed integer code, and resolves codes
 * back to constants through a static map filled once at class load.
 */
package com.calvodex.idmf.fw.app_fw.api_model.enums;

import java.util.HashMap;
import java.util.Map;

public enum ParamType {

    HEADER_PARAM                ( 1 ),
    QUERY_PARAM                 ( 2 ),
    PATH_PARAM                  ( 3 );

    private final int paramTypeNumber;
    private static final Map<Integer, ParamType> LOOKUP = new HashMap<Integer,ParamType>();

    static {
        for ( ParamType paramType : ParamType.values() ) {
            LOOKUP.put ( paramType.getParamTypeNumber(), paramType );
        }
    }

    private ParamType( int paramTypeNumber ) {
        this.paramTypeNumber = paramTypeNumber;
    }

    public int getParamTypeNumber() {
        return paramTypeNumber;
    }

    /**
     * Example: getParamType(3) returns PATH_PARAM, while 0 or 4 finds no entry in LOOKUP and
     * throws an Exception.
     */
    public static ParamType getParamType( int paramTypeNumber ) throws Exception {
        ParamType paramType = LOOKUP.get( paramTypeNumber );
        if( paramType == null ) {
            throw new Exception("Invalid ParamType");
        }
        return paramType;
    }
}
