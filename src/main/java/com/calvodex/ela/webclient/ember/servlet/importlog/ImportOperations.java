/*
 * Maps each import-log operation to the integer code carried in a query parameter, and maps a code
 * back to its operation. getValue and getOperation are two switches that must list the same code
 * pairs. The codes have gaps (4 and 24 are unused, for example). UNDEFINED is the fallback in both
 * directions: getValue gives it -1, and getOperation returns it for any code it does not list.
 */
package com.calvodex.ela.webclient.ember.servlet.importlog;

public enum ImportOperations 
{
    NEW_IMPORT ,
    GET_DETAILS,
    GET_SUPPORTED_FORMATS ,
    CHANGE_STATUS,
    GET_DIRECTORY_FILES,
    QUICK_IMPORT,
    GET_PROTOCOL_LIST,
    GET_FORMAT_DETAILS,
    GENERATE_DYNAMIC_NAME,
    EXTRACT_FIELDS,
    
    /**
     * UNDEFINED has no case in getValue, so it falls to the default and yields -1.
     */
    UNDEFINED,
    
    //for bucket
    GET_BUCKET_LIST,
    
    //cloud integration
    GET_CLOUD_LIST,
    ;

    /**
     * Its the function to get assigned value for each import operation
     */
    public int getValue() {
        // Each code here must match its case in getOperation; a new constant added to only one
        // switch gets -1 here or comes back as UNDEFINED there.
        switch (this) {
            case NEW_IMPORT:
                return 0;
            case GET_DETAILS:
                return 1;
            case GET_SUPPORTED_FORMATS:
                return 2;
            case CHANGE_STATUS:
                return 3;
            case GET_DIRECTORY_FILES:
                return 20;
            case QUICK_IMPORT:
                return 5;
            case GET_PROTOCOL_LIST:
                return 21;
            case GET_FORMAT_DETAILS:
                return 22;
            case GENERATE_DYNAMIC_NAME:
                return 23;
            case EXTRACT_FIELDS:
                return 25;
                
            case GET_BUCKET_LIST:
                return 30;    
            
             case GET_CLOUD_LIST:
                return 33;
            
            
            // Reached only by UNDEFINED, since every other constant has a case above.
            default:
                return -1;
        }
    }

    /**
     * Returns the operations marking its value
     *
     * @param value - this is the operation value from query param.
     */
    public static ImportOperations getOperation(int value) throws NullPointerException {
        // Inverse of getValue: for example 20 gives GET_DIRECTORY_FILES, while an unlisted code
        // such as 4 or -1 falls to the default and gives UNDEFINED.
        switch (value) {
            case 0:
                return ImportOperations.NEW_IMPORT;
            case 1:
                return ImportOperations.GET_DETAILS;
            case 2:
                return ImportOperations.GET_SUPPORTED_FORMATS;
            case 3:
                return ImportOperations.CHANGE_STATUS;
            case 5:
                return ImportOperations.QUICK_IMPORT;

            case 20:
                return ImportOperations.GET_DIRECTORY_FILES;
            case 21:
                return ImportOperations.GET_PROTOCOL_LIST;
            case 22:
                return ImportOperations.GET_FORMAT_DETAILS;
            case 23:
                return ImportOperations.GENERATE_DYNAMIC_NAME;
            case 25:
                return ImportOperations.EXTRACT_FIELDS;
                
            case 30:
                return ImportOperations.GET_BUCKET_LIST;
            
             case 33:
                return ImportOperations.GET_CLOUD_LIST;    
                
                
            default:
                return ImportOperations.UNDEFINED;

        }

    }

}
