package com.calvodex.ads.fw.onpremise.passwordpolicy;

public interface PasswordPolicyAdapter {
}
