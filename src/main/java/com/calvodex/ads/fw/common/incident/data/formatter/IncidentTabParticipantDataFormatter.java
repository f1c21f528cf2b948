package com.calvodex.ads.fw.common.incident.data.formatter;

public class IncidentTabParticipantDataFormatter {
}
