package com.calvodex.ads.fw.common.delegation;

public interface TechnicianInterface {
}
