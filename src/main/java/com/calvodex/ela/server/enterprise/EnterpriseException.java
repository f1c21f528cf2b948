package com.calvodex.ela.server.enterprise;

public class EnterpriseException {
}
