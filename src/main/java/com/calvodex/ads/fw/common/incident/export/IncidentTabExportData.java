package com.calvodex.ads.fw.common.incident.export;

import com.calvodex.ads.fw.common.export.ExportData;

/**
 * The base of the exports of incident tabs; a product's export sets its type and design in init.
 */
public abstract class IncidentTabExportData extends ExportData {
}
