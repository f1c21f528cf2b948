package com.calvodex.ela.server.performance.memory;

public class MemoryUtil {
}
