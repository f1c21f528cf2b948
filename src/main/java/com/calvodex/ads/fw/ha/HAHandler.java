package com.calvodex.ads.fw.ha;

public class HAHandler {
}
