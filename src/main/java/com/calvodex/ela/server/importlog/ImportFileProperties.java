package com.calvodex.ela.server.importlog;

public class ImportFileProperties {
}
