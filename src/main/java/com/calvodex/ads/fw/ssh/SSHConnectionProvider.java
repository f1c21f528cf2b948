package com.calvodex.ads.fw.ssh;

public class SSHConnectionProvider {
    public static class SSHCommandOutput {
    }
}
