/*
 * Hands the framework whatever CommonUtil.getPersistence() returns, fetched anew on each call.
 */
package com.calvodex.framework.persistence;

import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.util.CommonUtil;

/**
 * The product's own persistence.
 */
public class MEPersistenceAPIImpl implements MEPersistenceAPI {

    @Override
    public Persistence getPersistence() {
        return CommonUtil.getPersistence();
    }
}
