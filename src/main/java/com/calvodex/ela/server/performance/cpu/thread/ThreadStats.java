package com.calvodex.ela.server.performance.cpu.thread;

public class ThreadStats {
}
