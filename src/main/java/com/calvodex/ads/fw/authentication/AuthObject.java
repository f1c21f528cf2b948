package com.calvodex.ads.fw.authentication;

public class AuthObject {
}
