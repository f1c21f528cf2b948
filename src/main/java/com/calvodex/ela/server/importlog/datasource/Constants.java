package com.calvodex.ela.server.importlog.datasource;

public class Constants {
}
