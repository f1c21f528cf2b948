package com.calvodex.ads.fw.incident.imworkflow.actions;

public class IMBlockAction {
}
