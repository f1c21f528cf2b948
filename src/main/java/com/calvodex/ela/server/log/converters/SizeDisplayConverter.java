package com.calvodex.ela.server.log.converters;

public class SizeDisplayConverter {
}
