/*
 * Contract for EmberTable sources: getData returns one map per row, getCount the total count.
 */
package com.calvodex.dsp.framework.objects.embertable;

import java.util.ArrayList;
import java.util.HashMap;

public interface DefaultEmberTable {

    public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) throws Exception;

    public int getCount(EmberTable emberTable) throws Exception;
}
