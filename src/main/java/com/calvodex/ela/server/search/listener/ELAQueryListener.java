package com.calvodex.ela.server.search.listener;

public class ELAQueryListener {
}
