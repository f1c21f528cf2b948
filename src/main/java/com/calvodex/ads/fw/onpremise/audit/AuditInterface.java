package com.calvodex.ads.fw.onpremise.audit;

public interface AuditInterface {
}
