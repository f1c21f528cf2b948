package com.calvodex.ads.fw.common.technicianaudit.adapter;

/**
 * Gives the old and new values of an audited parameter of a request.
 */
public interface InstanceAuditParamValueHandlerInterface {

    Object getOldValues(Object requestObj) throws Exception;

    Object getNewValues(Object requestObj) throws Exception;
}
