package com.calvodex.ads.fw.onpremise.loadbalancing.file;

public class FileWatcher {
}
