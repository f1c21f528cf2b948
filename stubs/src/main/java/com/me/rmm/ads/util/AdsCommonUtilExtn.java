/* Stand-in for the RMM framework's common helpers; hands on to the platform persistence. */
package com.me.rmm.ads.util;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;

public class AdsCommonUtilExtn {

    public static Persistence getPersistence() throws Exception {
        return (Persistence) BeanUtil.lookup("Persistence");
    }
}
