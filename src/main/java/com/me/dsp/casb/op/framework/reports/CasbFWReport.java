package com.me.dsp.casb.op.framework.reports;

public class CasbFWReport {
}
