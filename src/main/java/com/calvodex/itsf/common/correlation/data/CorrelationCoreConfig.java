/*
 * Abstract source of core correlation settings: an analyzer iterator limit, an executor timeout
 * flag and the execution handler instance, each getter free to throw any exception.
 */
package com.calvodex.itsf.common.correlation.data;

import com.calvodex.itsf.common.correlation.core.analyzer.selector.CorrelationExecutionHandler;

public abstract class CorrelationCoreConfig {

    public abstract Long getCorrelationAnalyzerIteratorLimit() throws Exception;
    public abstract Boolean getCorrelationExecutorTimeoutFlag() throws Exception;
    public abstract CorrelationExecutionHandler getCorrelationExecutorHandlerClass() throws Exception;
}
