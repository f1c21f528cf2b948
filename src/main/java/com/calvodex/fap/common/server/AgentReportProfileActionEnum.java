package com.calvodex.fap.common.server;

/**
 * What an agent does with its report profiles on a sync. The agent receives the ordinal.
 */
public enum AgentReportProfileActionEnum {
    DISABLE, UPDATE_ALL;
}
