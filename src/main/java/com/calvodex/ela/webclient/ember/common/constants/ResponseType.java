package com.calvodex.ela.webclient.ember.common.constants;

public class ResponseType {
}
