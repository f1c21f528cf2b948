package com.adventnet.logsearch.index.api;

public class MigrateIndex {
}
