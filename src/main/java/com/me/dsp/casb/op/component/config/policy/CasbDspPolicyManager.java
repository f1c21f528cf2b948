package com.me.dsp.casb.op.component.config.policy;

public class CasbDspPolicyManager {
}
