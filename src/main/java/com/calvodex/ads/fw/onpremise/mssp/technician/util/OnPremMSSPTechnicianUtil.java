package com.calvodex.ads.fw.onpremise.mssp.technician.util;

public class OnPremMSSPTechnicianUtil {
}
