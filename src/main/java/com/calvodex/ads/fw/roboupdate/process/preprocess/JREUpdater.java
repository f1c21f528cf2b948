package com.calvodex.ads.fw.roboupdate.process.preprocess;

public class JREUpdater {
}
