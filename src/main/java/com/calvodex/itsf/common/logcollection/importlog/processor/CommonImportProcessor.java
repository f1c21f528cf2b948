/*
 * An abstract import processor that satisfies the collector interface with a process step that
 * does nothing.
 */
package com.calvodex.itsf.common.logcollection.importlog.processor;

import com.calvodex.itsf.common.logcollection.common.properties.CommonLogProperties;
import com.calvodex.itsf.common.logcollection.logcollector.jdk.JDKCommonCollector;

public abstract class CommonImportProcessor
        implements JDKCommonCollector<Void, CommonLogProperties> {


    /**
     * Subclasses override this to do real work; here it does nothing and returns null.
     */
    @Override
    public Void process(CommonLogProperties importLogProperties) throws Exception {
        return null;
    }

}
