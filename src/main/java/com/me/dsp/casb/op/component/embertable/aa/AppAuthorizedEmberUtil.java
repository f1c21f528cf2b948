package com.me.dsp.casb.op.component.embertable.aa;

public class AppAuthorizedEmberUtil {

    private static volatile AppAuthorizedEmberUtil instance;

    public static AppAuthorizedEmberUtil getInstance() {
        if (instance == null) {
            synchronized (AppAuthorizedEmberUtil.class) {
                if (instance == null) {
                    instance = new AppAuthorizedEmberUtil();
                }
            }
        }
        return instance;
    }
}
