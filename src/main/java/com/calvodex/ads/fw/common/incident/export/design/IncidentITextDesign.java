package com.calvodex.ads.fw.common.incident.export.design;

public class IncidentITextDesign {
}
