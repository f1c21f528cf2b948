/*
 * Declares an empty class with no fields or methods.
 */
package com.calvodex.dsp.fileaudit.component.server.reports;

public class ReportSchedulerHandler {
}
