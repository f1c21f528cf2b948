package com.calvodex.ads.fw.sas.util;

public class ADSSaSThreadLocal {
}
