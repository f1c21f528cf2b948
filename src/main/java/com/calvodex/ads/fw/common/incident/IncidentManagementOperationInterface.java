package com.calvodex.ads.fw.common.incident;

public interface IncidentManagementOperationInterface {
}
