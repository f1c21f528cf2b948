/*
 * Supplies the correlation module's pluggable implementations by asking ObjectFactory for the
 * object registered under a configuration key and casting it to the expected interface. Each
 * getter is independent and keeps no state of its own. Any exception during the lookup or the cast
 * is logged at WARNING with its message and rethrown as status code 2000001, so callers see the
 * same status code whichever getter fails.
 */
package com.calvodex.itsf.common.correlation.util;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.correlation.adapter.CorrelationAdapter;
import com.calvodex.itsf.common.correlation.config.CorrelationConfigListener;
import com.calvodex.itsf.common.correlation.data.CorrelationCoreConfig;
import com.calvodex.itsf.common.correlation.data.CorrelationDataLoader;
import com.calvodex.itsf.common.correlation.data.CorrelationGraphData;
import com.calvodex.itsf.common.correlation.notification.NotificationHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CorrelationFactory
{

    public static final Logger LOGGER = Logger.getLogger(CorrelationFactory.class.getName());

    /**
     * Looks up CORRELATION_HANDLER_IMPL_CLASS; a registered object of another type fails the cast
     * and is reported the same way as a lookup failure.
     */
    public static CorrelationAdapter getCorrelationAdapter() throws BaseStatusCode
    {
        try
        {
            return (CorrelationAdapter) ObjectFactory.getInstance().getImpl("CORRELATION_HANDLER_IMPL_CLASS");
        }
        catch (Exception exp)
        {
            // Only the exception message fills the {0} placeholder; the stack trace is not logged.
            LOGGER.log(Level.WARNING, "Creating CorrelationHandler object failed {0}", exp.getMessage());
            throw BaseStatusCode.getBaseStatusCode(2000001);
        }
    }

    /**
     * Each remaining getter repeats this pattern with its own key and target type, so a new one
     * needs only a new key and the same error handling.
     */
    public static CorrelationConfigListener getCorrelationConfigListener() throws BaseStatusCode
    {
        try
        {
            return (CorrelationConfigListener) ObjectFactory.getInstance().getImpl("CORRELATION_POST_CONFIG_HANDLER_CLASS");
        }
        catch (Exception exp)
        {
            LOGGER.log(Level.WARNING, "Creating CorrelationPostConfigHandler object failed {0}", exp.getMessage());
            throw BaseStatusCode.getBaseStatusCode(2000001);
        }
    }

    public static NotificationHandler getNotificationHandler() throws BaseStatusCode
    {
        try
        {
            return (NotificationHandler) ObjectFactory.getInstance().getImpl("CORRELATION_NOTIFICATION_HANDLER_CLASS");
        }
        catch (Exception exp)
        {
            LOGGER.log(Level.WARNING, "Creating NotificationHandler object failed {0}", exp.getMessage());
            throw BaseStatusCode.getBaseStatusCode(2000001);
        }
    }

    public static CorrelationDataLoader getCorrelationDataLoader() throws BaseStatusCode
    {
        try
        {
            return (CorrelationDataLoader) ObjectFactory.getInstance().getImpl("CORRELATION_DATA_LOADER_CLASS");
        }
        catch (Exception exp)
        {
            LOGGER.log(Level.WARNING, "Creating CorrelationDataLoader object failed {0}", exp.getMessage());
            throw BaseStatusCode.getBaseStatusCode(2000001);
        }
    }

    public static CorrelationGraphData getCorrelationGraphData() throws BaseStatusCode
    {
        try
        {
            return (CorrelationGraphData) ObjectFactory.getInstance().getImpl("CORRELATION_GRAPH_DATA_IMPL_CLASS");
        }
        catch (Exception exp)
        {
            LOGGER.log(Level.WARNING, "Creating CorrelationGraphData object failed {0}", exp.getMessage());
            throw BaseStatusCode.getBaseStatusCode(2000001);
        }
    }

    public static CorrelationCoreConfig getCorrelationCoreConfigAdapter() throws BaseStatusCode
    {
        try
        {
            return (CorrelationCoreConfig) ObjectFactory.getInstance().getImpl("CORRELATION_CORE_CONFIG_IMPL_CLASS");
        }
        catch (Exception exp)
        {
            LOGGER.log(Level.WARNING, "Creating CorrelationGraphData object failed {0}", exp.getMessage());
            throw BaseStatusCode.getBaseStatusCode(2000001);
        }
    }
}
