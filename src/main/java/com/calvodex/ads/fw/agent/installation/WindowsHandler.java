package com.calvodex.ads.fw.agent.installation;

public class WindowsHandler {
}
