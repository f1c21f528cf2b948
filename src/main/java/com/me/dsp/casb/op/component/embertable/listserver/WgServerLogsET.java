package com.me.dsp.casb.op.component.embertable.listserver;

public class WgServerLogsET {
}
