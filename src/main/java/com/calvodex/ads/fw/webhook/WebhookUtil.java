package com.calvodex.ads.fw.webhook;

public class WebhookUtil {
}
