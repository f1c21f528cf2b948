package com.calvodex.ela.server.threat.util;

public class SubnetUtils {
}
