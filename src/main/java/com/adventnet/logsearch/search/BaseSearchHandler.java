package com.adventnet.logsearch.search;

public class BaseSearchHandler {
}
