package com.me.dsp.casb.op.component.eventcollection;

public class CasbDumpToFile {
}
