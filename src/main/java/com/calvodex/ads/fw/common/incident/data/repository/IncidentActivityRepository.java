package com.calvodex.ads.fw.common.incident.data.repository;

public class IncidentActivityRepository {
}
