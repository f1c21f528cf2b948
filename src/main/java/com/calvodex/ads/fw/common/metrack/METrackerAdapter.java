package com.calvodex.ads.fw.common.metrack;

public interface METrackerAdapter {
}
