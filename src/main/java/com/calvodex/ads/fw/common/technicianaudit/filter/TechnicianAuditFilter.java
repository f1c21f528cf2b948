package com.calvodex.ads.fw.common.technicianaudit.filter;

public class TechnicianAuditFilter {
}
