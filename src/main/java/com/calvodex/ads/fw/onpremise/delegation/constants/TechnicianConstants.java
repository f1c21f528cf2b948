package com.calvodex.ads.fw.onpremise.delegation.constants;

public class TechnicianConstants {
}
