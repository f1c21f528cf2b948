package com.calvodex.ads.fw.common.reports.util;

import com.calvodex.ads.fw.common.reports.adapter.ReportsAdapter;
import com.calvodex.ads.fw.common.reports.adapter.ReportsConsumerAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;

/**
 * The product's report adapters (configured as REPORTS_ADAPTER and REPORTS_CONSUMER_ADAPTER), and
 * the handlers that reports name.
 */
public class ReportsFactory {

    private static final ReportsFactory INSTANCE = new ReportsFactory();

    public static ReportsFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Null when the product configures none.
     */
    public ReportsAdapter getReportsAdapter() {
        return (ReportsAdapter) ObjectFactory.getInstance().getImpl("REPORTS_ADAPTER");
    }

    public ReportsConsumerAdapter getReportsConsumerAdapter() {
        return (ReportsConsumerAdapter) ObjectFactory.getInstance().getImpl("REPORTS_CONSUMER_ADAPTER");
    }

    /**
     * A new instance of the handler a report or view names: the class configured for the name
     * (e.g. REPORTS_FIELD_INFO), or else the class of that name.
     */
    public Object getHandlerInstance(String name) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        String className = ObjectFactory.getProperty(name);
        return Class.forName(className != null ? className : name).newInstance();
    }
}
