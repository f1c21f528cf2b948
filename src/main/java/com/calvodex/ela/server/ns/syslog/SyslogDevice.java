package com.calvodex.ela.server.ns.syslog;

public class SyslogDevice {
}
