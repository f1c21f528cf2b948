/*
 * Declares callback registration, the callback itself, and a report generation ID getter.
 */
package com.calvodex.dsp.fileanalysis.objects.reports;

public interface OndemandSuccessNotifier {
    public void registerCallBack();
    public void callBack();
    public Long getReportGenerationId();
}
