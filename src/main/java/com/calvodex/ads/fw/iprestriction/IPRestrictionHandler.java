package com.calvodex.ads.fw.iprestriction;

public class IPRestrictionHandler {
}
