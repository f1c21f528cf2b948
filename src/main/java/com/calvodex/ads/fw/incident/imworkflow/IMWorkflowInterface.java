package com.calvodex.ads.fw.incident.imworkflow;

public interface IMWorkflowInterface {
}
