package com.calvodex.ela.server.correlation.session.listener;

/**
 * Marks the initiator path of the activity listeners; ActivityInitiator names it as the type
 * argument of its listener lookup.
 */
public interface InitCommon {
}
