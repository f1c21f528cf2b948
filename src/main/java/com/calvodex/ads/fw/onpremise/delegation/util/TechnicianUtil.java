package com.calvodex.ads.fw.onpremise.delegation.util;

public class TechnicianUtil {
}
