package com.calvodex.ads.fw.roboupdate;

public class CheckPatchVersion {
}
