package com.calvodex.ads.fw.captcha;

public class CaptchaHandler {
}
