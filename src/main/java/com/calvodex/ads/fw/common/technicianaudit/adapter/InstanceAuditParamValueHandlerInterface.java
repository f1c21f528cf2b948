package com.calvodex.ads.fw.common.technicianaudit.adapter;

public interface InstanceAuditParamValueHandlerInterface {
}
