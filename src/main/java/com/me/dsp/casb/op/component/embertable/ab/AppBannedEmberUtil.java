/*
 * Reuses every lookup of AppAuthorizedEmberUtil for banned applications by overriding its two
 * hooks: it reads CASBBannedServices and reviews of type ab.
 */
package com.me.dsp.casb.op.component.embertable.ab;

import com.me.dsp.casb.op.component.embertable.aa.AppAuthorizedEmberUtil;

/**
 * Additions to the banned applications table, as for the sanctioned ones.
 */
public class AppBannedEmberUtil extends AppAuthorizedEmberUtil {

    /**
     * A field separate from the parent's, so each class's getInstance returns its own type.
     */
    private static volatile AppBannedEmberUtil instance;

    public static AppBannedEmberUtil getInstance() {
        if (instance == null) {
            synchronized (AppBannedEmberUtil.class) {
                if (instance == null) {
                    instance = new AppBannedEmberUtil();
                }
            }
        }
        return instance;
    }

    @Override
    protected String servicesTable() {
        return "CASBBannedServices";
    }

    @Override
    protected String reviewType() {
        return "ab";
    }
}
