package com.calvodex.adssp.server.workflow;

/**
 * Names shared by the workflow (help desk approval) classes.
 */
public interface WFConstants
{
}
