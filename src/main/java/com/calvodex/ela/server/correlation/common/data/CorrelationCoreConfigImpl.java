/*
 * Supplies the correlation engine with the iterator limit and executor timeout flag read from
 * CorrConfigInfo's static getters, and chooses the high-throughput executor as the execution
 * handler.
 */
package com.calvodex.ela.server.correlation.common.data;

import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;
import com.calvodex.itsf.common.correlation.core.analyzer.selector.CorrelationExecutionHandler;
import com.calvodex.itsf.common.correlation.core.analyzer.selector.HighThroughPutExecutor;
import com.calvodex.itsf.common.correlation.data.CorrelationCoreConfig;

/**
 * The correlation engine settings of the log server, as read by CorrConfigInfo.
 */
public class CorrelationCoreConfigImpl extends CorrelationCoreConfig {

    @Override
    public Long getCorrelationAnalyzerIteratorLimit() {
        return CorrConfigInfo.getCorr_analyzer_iterator_limit();
    }

    @Override
    public Boolean getCorrelationExecutorTimeoutFlag() {
        return CorrConfigInfo.getCorrelationExecutorTimeoutFlag();
    }

    @Override
    public CorrelationExecutionHandler getCorrelationExecutorHandlerClass() {
        // A new executor object is created on each call rather than shared between callers.
        return new HighThroughPutExecutor();
    }
}
