package com.calvodex.ads.fw.common.reports.util;

import com.calvodex.ads.fw.common.reports.adapter.ReportsAdapter;
import com.calvodex.ads.fw.common.reports.adapter.ReportsConsumerAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The product's report adapters (configured as REPORTS_ADAPTER and REPORTS_CONSUMER_ADAPTER), and
 * one shared instance of each handler class reports name.
 */
public class ReportsFactory {

    private static final ReportsFactory INSTANCE = new ReportsFactory();

    private final Map<String, Object> handlers = new ConcurrentHashMap<String, Object>();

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
     * The shared instance of the handler class a report or view names.
     */
    public Object getHandlerInstance(String className) throws Exception {
        Object handler = handlers.get(className);
        if (handler == null) {
            handler = Class.forName(className).newInstance();
            handlers.put(className, handler);
        }
        return handler;
    }
}
