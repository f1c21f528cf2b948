package com.me.dsp.casb.op.component.embertable.ck;

public class CkEmberUtil {

    private static volatile CkEmberUtil instance;

    public static CkEmberUtil getInstance() {
        if (instance == null) {
            synchronized (CkEmberUtil.class) {
                if (instance == null) {
                    instance = new CkEmberUtil();
                }
            }
        }
        return instance;
    }
}
