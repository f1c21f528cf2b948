/*
 * Holds the map keys and field names shared by the table code, chiefly the keys
 * EmberTable.constructTableFormat puts into the map it returns.
 */
package com.calvodex.dsp.framework.objects.embertable;

public class EmberTableConstants {

    public static final String HEADINGLIST="tableHeadingList";
    public static final String DATALIST="tableDataList";
    public static final String IS_NODATA="tableNoData";
    /**
     * Private constructor, so the class is used only through its static fields.
     */
    private EmberTableConstants(){
}
   public static final String IS_SEARCHOBJECT="tableSearchObject";
   public static final String NAVIGATIONOBJECT="navigationObject";
   public static final String ACTIONLIST="tableActionList";
   public static final String METHODLIST="tableMethod";
   public static final String COLUMNCONFIG="columnConfig";
   public static final String COMPONENTINFO="tableComponentInfo";
   /**
    * Typed as Object, which still works as a key in the HashMap<Object, Object> built by
    * constructTableFormat.
    */
   public static final  Object MESSAGE = "message"; 

    public static final String DETAIL_NAME="DETAIL_NAME";
    public static final String STATUS="STATUS";
    public static final String IS_SUCCESS="IS_SUCCESS";

    public static final String BRACKETLINK="BRACKETLINK";
    public static final String TEXT="TEXT";
}
