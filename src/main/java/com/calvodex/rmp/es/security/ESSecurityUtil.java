package com.calvodex.rmp.es.security;

import com.calvodex.rmp.util.RmpPaths;

import java.io.File;

public class ESSecurityUtil {

    /** Certificates of the tenants' app registrations, one folder per client id. */
    public static final String AZUREAPP_CERT_PATH = RmpPaths.RMP_ROOT_DIR + File.separator + "conf" + File.separator + "AzureAppCertificates";
}
