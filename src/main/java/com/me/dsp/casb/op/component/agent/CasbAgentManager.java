package com.me.dsp.casb.op.component.agent;

public class CasbAgentManager {
}
