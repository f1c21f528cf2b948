package com.calvodex.ads.fw.personalize;

public class PersonalizeHandler {
}
