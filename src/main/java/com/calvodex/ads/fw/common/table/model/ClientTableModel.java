package com.calvodex.ads.fw.common.table.model;

public class ClientTableModel {
}
