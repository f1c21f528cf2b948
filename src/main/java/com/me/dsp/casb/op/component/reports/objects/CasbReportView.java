package com.me.dsp.casb.op.component.reports.objects;

public class CasbReportView {
}
