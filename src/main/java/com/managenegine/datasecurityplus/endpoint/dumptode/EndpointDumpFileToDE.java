package com.managenegine.datasecurityplus.endpoint.dumptode;

import com.calvodex.dsp.fileanalysis.component.dumptode.DumpFileToDE;

/**
 * Loads the endpoint events, written by the endpoint event collector as tab separated files under
 * Tmp/enpTemp, into their data repositories; files that fail go to Tmp/enpTempOld.
 */
public class EndpointDumpFileToDE extends DumpFileToDE {

    private static volatile EndpointDumpFileToDE instance;

    private EndpointDumpFileToDE() {
        super("DumpFileEndpoint", "enpTemp", "enpTempOld");
    }

    public static EndpointDumpFileToDE getInstance() {
        if (instance == null) {
            synchronized (EndpointDumpFileToDE.class) {
                if (instance == null) {
                    EndpointDumpFileToDE dump = new EndpointDumpFileToDE();
                    dump.readTempFileList();
                    instance = dump;
                }
            }
        }
        return instance;
    }
}
