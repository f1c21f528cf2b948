package com.calvodex.ela.server.search.util;

public class SearchQuery {
}
