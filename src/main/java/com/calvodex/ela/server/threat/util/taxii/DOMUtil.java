package com.calvodex.ela.server.threat.util.taxii;

public class DOMUtil {
}
