package com.calvodex.ads.fw.api;

public class CreatorV2API {
}
