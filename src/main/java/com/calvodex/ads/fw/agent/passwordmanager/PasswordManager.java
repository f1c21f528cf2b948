package com.calvodex.ads.fw.agent.passwordmanager;

public class PasswordManager {
}
