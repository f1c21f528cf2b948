/*
 * Describes a cursor over a time-keyed map of entries, kept as a window of keys that can be moved
 * forward or rebuilt from a new starting time.
 */
package com.calvodex.itsf.common.correlation.core.analyzer;

import com.calvodex.itsf.common.correlation.core.criteria.CrossActionChain;

import java.util.List;
import java.util.NavigableMap;

public interface AnalyzerCursor {

    public boolean isValidCursor();

    public CrossActionChain getActionChainPoint();

    public NavigableMap<Long, List<String>> getDerivedContainer();

    public boolean isNextPointAvailable();

    public void moveStartingPoint() throws RuleChainBrokenException;

    /**
     * Recomputes the window from the given time; the returned container is replaced, not updated
     * in place.
     */
    public void rebuildDerivedContainer(Long processTill) throws RuleChainBrokenException;
}
