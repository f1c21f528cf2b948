package com.me.dsp.casb.op.component.embertable.cc;

public class CcEmberUtil {
}
