/*
 * Gives each response format a fixed integer code from 1 to 6, and resolves codes back to
 * constants through a static map filled once at class load.
 */
package com.calvodex.idmf.fw.app_fw.api_model.enums;

import java.util.HashMap;
import java.util.Map;

public enum ResponseType {

    JSONObject              ( 1 ),
    JSONArray               ( 2 ),
    CSV                     ( 3 ),
    IMAGE                   ( 4 ),
    MAIL                    ( 5 ),
    FILE                    ( 6 );

    private final int responseTypeNumber;
    private static final Map<Integer, ResponseType> LOOKUP = new HashMap<Integer,ResponseType>();

    static {
        // Each code must be unique; a repeated number would replace the earlier constant in
        // LOOKUP.
        for ( ResponseType responseType : ResponseType.values() ) {
            LOOKUP.put ( responseType.getResponseTypeNumber(), responseType );
        }
    }

    public int getResponseTypeNumber() {
        return responseTypeNumber;
    }

    private ResponseType( int responseTypeNumber ) {
        this.responseTypeNumber = responseTypeNumber;
    }

    /**
     * Example: getResponseType(4) returns IMAGE, while 0 or 7 has no entry and throws an
     * Exception.
     */
    public static ResponseType getResponseType ( int responseNumber ) throws Exception {
        ResponseType responseType = LOOKUP.get( responseNumber );
        if( responseType == null ) {
            throw new Exception("Invalid ResponseType");
        }
        return responseType;
    }
}
