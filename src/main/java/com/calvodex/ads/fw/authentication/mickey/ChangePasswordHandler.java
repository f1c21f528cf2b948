package com.calvodex.ads.fw.authentication.mickey;

public class ChangePasswordHandler {
}
