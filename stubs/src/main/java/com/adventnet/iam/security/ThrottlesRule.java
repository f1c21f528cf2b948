/* Stand-in for the platform's request throttling rule, as handed to a security provider. */
package com.adventnet.iam.security;

public class ThrottlesRule {

    public enum KeyType {
        IP, USER, URL, DYNAMIC
    }
}
