package com.calvodex.ads.fw.onpremise.roboupdate.patchupdater;

public class PatchUpdateTask {
}
