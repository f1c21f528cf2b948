package com.calvodex.ela.server.correlation.session.listener;

/**
 * Marks the breaker path of the activity listeners; ActivityBreaker names it as the type argument
 * of its listener lookup.
 */
public interface BreakCommon {
}
