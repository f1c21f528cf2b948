package com.calvodex.ads.fw.common.delegation.role;

public class RoleListenerImpl {
}
