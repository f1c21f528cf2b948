/*
 * Meets the DateFormatAdapter contract by returning DateFormatUtil's display date format
 * unchanged.
 */
package com.calvodex.ela.server.common.util;

import com.adventnet.la.util.DateFormatUtil;
import com.calvodex.itsf.common.util.DateFormatAdapter;

public class DateFormatImpl implements DateFormatAdapter{

    @Override
    public String getDisplayDateFormat() {
        return DateFormatUtil.getDisplayDateformat();
    }

}
