package com.calvodex.ads.fw.common.table.request.handler;

public class ClientTableDBRequestHandler {
}
