package com.calvodex.ads.fw.feedback;

public class FeedbackHandler {
}
