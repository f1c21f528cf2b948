package com.calvodex.ads.fw.iprestriction;

public interface IPRestrictionAdapter {
}
