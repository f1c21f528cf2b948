package com.calvodex.ela.server.correlation.callback;

/**
 * Call back used when an action condition is satisfied.
 */
public interface ActionCallBack {

    /**
     * Registers the occurrence of the action so that the rule chain can be evaluated.
     *
     * @param actionID
     */
    void register(Long actionID);

    /**
     * Tells whether the verification of the action can be skipped.
     *
     * @param actionID
     */
    boolean skipVerification(Long actionID);
}
