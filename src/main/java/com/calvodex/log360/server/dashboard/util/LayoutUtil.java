package com.calvodex.log360.server.dashboard.util;

import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * How the dashboard treats the widgets of each integrated product, by product id.
 */
public class LayoutUtil {

    private static final Logger LOGGER = Logger.getLogger(LayoutUtil.class.getName());

    private static final String EVENTLOG_ANALYZER = "CalvoDex EventLog Analyzer";
    private static final String ADAUDIT_PLUS = "CalvoDex ADAudit Plus";

    /** Products whose domain selector also offers the workgroup servers. */
    public static final Set<Long> workGroupAllowedProducts = productIds(EVENTLOG_ANALYZER);
    /** Products that take a widget's duration as text. */
    public static final Set<Long> durationConversionProducts = productIds(ADAUDIT_PLUS);
    /** Products that take the container's data model with a widget request. */
    public static final Set<Long> containerDataModelProducts = productIds(EVENTLOG_ANALYZER);
    /** Products that are told which application asks (SOURCE). */
    public static final Set<Long> parentSourceRequiredProducts = productIds(ADAUDIT_PLUS);
    /** Products made of components, whose widgets name the component. */
    public static final Set<Long> multiComponentProducts = productIds(EVENTLOG_ANALYZER);
    /** The application that asks, as the products know it. */
    public static final String parentApp = productTagName();

    private static String productTagName() {
        try {
            String tagName = CommonUtil.getProductTagName();
            return tagName == null ? "LOG360" : tagName;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Product tag name is not known", e);
            return "LOG360";
        }
    }

    private static Set<Long> productIds(String... productNames) {
        Set<Long> ids = new HashSet<Long>();
        for (String name : productNames) {
            try {
                Long id = CommonUtil.getProductId(name);
                if (id != null) {
                    ids.add(id);
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Product " + name + " is not known", e);
            }
        }
        return Collections.unmodifiableSet(ids);
    }
}
