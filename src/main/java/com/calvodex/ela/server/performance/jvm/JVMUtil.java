package com.calvodex.ela.server.performance.jvm;

public class JVMUtil {
}
