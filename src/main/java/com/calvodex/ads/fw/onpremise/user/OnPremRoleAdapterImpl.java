package com.calvodex.ads.fw.onpremise.user;

public class OnPremRoleAdapterImpl {
}
