package com.calvodex.ela.webclient.ember.servlet.data.table.model.export;

public class BaseDBTableDataSource {
}
