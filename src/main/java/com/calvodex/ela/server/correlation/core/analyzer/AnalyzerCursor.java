/*
 * Contract for a cursor exposing a key window over a time-keyed map of string lists, the chain
 * step it serves, and ways to slide or restart that window.
 */
package com.calvodex.ela.server.correlation.core.analyzer;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.correlation.core.criteria.CrossActionChain;

import java.util.List;
import java.util.NavigableMap;

public interface AnalyzerCursor{
    boolean isValidCursor();
    CrossActionChain getActionChainPoint();
    NavigableMap<Long,List<String>> getDerivedContainer();
    boolean isNextPointAvailable();
    void moveStartingPoint() throws BaseStatusCode;
    void rebuildDerivedContainer(Long newStartPoint) throws BaseStatusCode;
}
