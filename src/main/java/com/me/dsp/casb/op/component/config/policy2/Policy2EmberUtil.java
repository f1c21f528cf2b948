package com.me.dsp.casb.op.component.config.policy2;

public class Policy2EmberUtil {
}
