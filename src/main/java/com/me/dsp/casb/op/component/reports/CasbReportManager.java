package com.me.dsp.casb.op.component.reports;

public class CasbReportManager {

    private static volatile CasbReportManager instance;

    public static CasbReportManager getInstance() {
        if (instance == null) {
            synchronized (CasbReportManager.class) {
                if (instance == null) {
                    instance = new CasbReportManager();
                }
            }
        }
        return instance;
    }
}
