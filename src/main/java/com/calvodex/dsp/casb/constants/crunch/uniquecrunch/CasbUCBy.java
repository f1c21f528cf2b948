/*
 * Maps unique-crunch-by options to ids. id() looks up a value through CasbQueryUtil using the
 * CasbUniqueCrunchBy table name and the constant's pattern, while fixedID() returns a hard-coded
 * number. getEnum compares against the looked-up ids, not the fixed ones.
 */
package com.calvodex.dsp.casb.constants.crunch.uniquecrunch;

import com.calvodex.dsp.casb.utils.CasbQueryUtil;

public enum CasbUCBy {
    WS_HOST( "CasbUniqueCrunchBy:UNIQUE_CRUNCH_BY_ID:casb_1",1L ),
    CLIENT_HOST_NAME( "CasbUniqueCrunchBy:UNIQUE_CRUNCH_BY_ID:casb_2",2L );

    private String pattern = null;
    private Long fixedID = null;

    CasbUCBy(String pattern, Long fixedID) {
        this.pattern = pattern;
        this.fixedID = fixedID;
    }

    public Long id() {
        return CasbQueryUtil.getUVHValues( "CasbUniqueCrunchBy",this.pattern );
    }

    public Long fixedID() {
        return this.fixedID;
    }
    public boolean isSameid(Long id) { return  this.id().longValue() == id.longValue(); }
    public boolean isSameFixedID(Long fixedID) { return  this.fixedID.longValue() == fixedID.longValue(); }


    public static CasbUCBy getEnum(Long ucById){
        for(CasbUCBy casbUCBy : values()){
            // Each pass does a fresh lookup through id() rather than reusing a stored value.
            if(casbUCBy.isSameid(ucById))   return casbUCBy;
        }
        return null;
    }
}
