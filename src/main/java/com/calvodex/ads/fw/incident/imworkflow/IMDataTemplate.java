package com.calvodex.ads.fw.incident.imworkflow;

public class IMDataTemplate {
}
