package com.calvodex.ads.fw.agent.installation.executors;

public class RemComImpl {
}
