package com.calvodex.ela.server.logsource.logformat;

public class ELALogFormatHandler {
}
