package com.calvodex.ela.server.security.cryptography;

public class PasswordGenerator {
}
