package com.calvodex.ads.fw.common.export.itext.design;

public class DefaultPageEventHandler {
}
