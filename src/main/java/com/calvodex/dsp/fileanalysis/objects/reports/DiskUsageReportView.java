/*
 * Declares an empty class with no fields, methods or superclass.
 */
package com.calvodex.dsp.fileanalysis.objects.reports;

public class DiskUsageReportView {
}
