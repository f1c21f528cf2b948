package com.calvodex.ads.fw.onpremise.mssp.notifications.impl;

public class Icon {
}
