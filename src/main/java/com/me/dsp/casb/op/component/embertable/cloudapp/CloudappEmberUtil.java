package com.me.dsp.casb.op.component.embertable.cloudapp;

public class CloudappEmberUtil {
}
