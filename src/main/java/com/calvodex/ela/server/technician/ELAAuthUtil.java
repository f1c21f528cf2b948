package com.calvodex.ela.server.technician;

public class ELAAuthUtil {
}
