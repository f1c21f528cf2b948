package com.calvodex.ela.server.importlog.protocols;

public class ImportFileNameBean {
}
