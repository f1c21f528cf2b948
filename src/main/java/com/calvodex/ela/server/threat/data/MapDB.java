package com.calvodex.ela.server.threat.data;

public class MapDB {
}
