package com.calvodex.ela.server.importlog.datasource.comparator;

public class NaturalComparator {
}
