package com.calvodex.ads.fw.common.user;

public class UserHandler {
}
