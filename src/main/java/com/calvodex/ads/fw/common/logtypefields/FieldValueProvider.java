package com.calvodex.ads.fw.common.logtypefields;

public interface FieldValueProvider {
}
