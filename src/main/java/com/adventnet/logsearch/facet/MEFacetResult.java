package com.adventnet.logsearch.facet;

public class MEFacetResult {
}
