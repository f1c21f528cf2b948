/*
 * Defines three time-period choices for unique crunch, each pairing a DspTimePeriod lookup pattern
 * with a fixed id, a data-source name and an i18n display key. id() resolves the pattern through
 * CasbQueryUtil on every call, and getEnum matches against those resolved ids. getDropdown exposes
 * only the fixed ids to the UI.
 */
package com.calvodex.dsp.casb.constants.crunch.uniquecrunch;

import com.calvodex.dsp.casb.constants.CasbCloudappConstants;
import com.calvodex.dsp.casb.utils.CasbQueryUtil;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public enum CasbUCType {
    DAILY( "DspTimePeriod:TIME_PERIOD_ID:6",6L, "Audit_Data", "dsp.webgateway.cloudapp.Day" ),
    WEEK( "DspTimePeriod:TIME_PERIOD_ID:8",8L, "Daily_crunch", "dsp.webgateway.cloudapp.Week" ),
    GLOBAL( "DspTimePeriod:TIME_PERIOD_ID:casb_1",14L , "Daily_and_G_crunch", "dsp.webgateway.cloudapp.All_time");

    private String pattern = null;
    private Long fixedID = null;
    private String dataSource = null;
    private String displayName = null;

    CasbUCType(String pattern,Long fixedID, String dataSource, String displayName) {
        this.pattern = pattern;
        this.fixedID = fixedID;
        this.dataSource = dataSource;
        this.displayName = displayName;

    }

    /**
     * This no-argument constructor leaves every field null; none of the three constants uses it.
     */
    CasbUCType(){}

    public Long fixedID() {
        return this.fixedID;
    }

    public Long id() {
        return CasbQueryUtil.getUVHValues( "DspTimePeriod",this.pattern );
    }
    public String dataSource() { return this.dataSource; }
    public String displayName() { return this.displayName; }

    public boolean isSameid(Long id) { return  this.id().longValue() == id.longValue(); }
    public boolean isSameFixedID(Long fixedID) { return  this.fixedID.longValue() == fixedID.longValue(); }
    /**
     * The match ignores case, so "daily_crunch" matches WEEK's "Daily_crunch".
     */
    public boolean isSameDataSource(String dataSource) { return this.dataSource.toLowerCase().equals(dataSource.toLowerCase()); }


    public static CasbUCType getEnum(Long ucTypeId){
        for(CasbUCType casbUCType: values()){
            if(casbUCType.isSameid(ucTypeId))   return casbUCType;
        }
        return null;
    }

    /**
     * Returns a JSON object whose "list" holds one entry per constant, with the translated label
     * under the CasbCloudappConstants OBJECT_NAME key and fixedID under its value key. GLOBAL's
     * entry (value 14) is also stored under the selectedValue key.
     */
    public static JSONObject getDropdown(){
        JSONObject dropDown = new JSONObject() ;
        JSONArray dropDownArray = new JSONArray();
        for(CasbUCType casbUCType: values()){
            AdapterI18NBase rb= I18NUtils.getInstance();
            JSONObject dropDownJson = new JSONObject();
            dropDownJson.put(CasbCloudappConstants.OBJECT_NAME.toString(), rb.getString(casbUCType.displayName()));
            dropDownJson.put(CasbCloudappConstants.value.toString(), casbUCType.fixedID());
            dropDownArray.put(dropDownJson);
            if(casbUCType.equals(GLOBAL)){
                dropDown.put(CasbCloudappConstants.selectedValue.toString(), dropDownJson);
            }
        }
        dropDown.put("list", dropDownArray);
        return dropDown;
    }
}
