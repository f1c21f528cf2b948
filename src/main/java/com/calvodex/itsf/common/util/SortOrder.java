/*
 * Two sort directions, each carrying the lowercase string "asc" or "desc" that getSortType
 * returns.
 */
package com.calvodex.itsf.common.util;

public enum SortOrder {
    ASC("asc"), 
    DSEC("desc");
    
    private final String sortType;
    
    SortOrder(String sortType) {
        this.sortType = sortType;
    }
    
    public String getSortType () {
        return this.sortType;
    }
    
}
