/*
 * Subclass whose constructor ignores its map and passes null upward.
 */
package com.calvodex.dsp.fileanalysis.objects.reports;

import java.util.HashMap;

public class BucketReport extends AnalysisReportView{
    public BucketReport(HashMap<String, Object> dataMap) throws Exception {
        super(null);
    }
}
