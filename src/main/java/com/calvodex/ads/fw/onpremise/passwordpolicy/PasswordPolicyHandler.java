package com.calvodex.ads.fw.onpremise.passwordpolicy;

public class PasswordPolicyHandler {
}
