package com.calvodex.ads.fw.common.technicianaudit;

public class TechnicianAuditLog {
}
