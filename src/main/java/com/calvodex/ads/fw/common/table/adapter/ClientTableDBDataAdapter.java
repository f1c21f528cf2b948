package com.calvodex.ads.fw.common.table.adapter;

public class ClientTableDBDataAdapter {
}
