package com.calvodex.ads.fw.onpremise.resetpassword;

public interface PasswordResetAdapter {
}
