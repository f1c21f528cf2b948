package com.me.dsp.casb.op.component.embertable.ab;

public class AppBannedEmberUtil {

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
}
