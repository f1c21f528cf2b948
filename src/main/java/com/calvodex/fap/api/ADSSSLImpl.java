/*
 * Extends SSLImpl so the SSL state is also kept through FAPPersUtil: enabling SSL marks the web
 * file confidential and records the SSL and port-changed flags. The keystore password and the
 * encryption flag are read and written as stored parameters.
 */
package com.calvodex.fap.api;

import com.calvodex.ads.fw.ssl.SSLImpl;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.dsp.framework.utils.FAPPersUtil;

public class ADSSSLImpl extends SSLImpl{
    
    @Override
    public void enableSSLConfiguration() {
        super.enableSSLConfiguration();
        new XMLHandler(FAPPersUtil.fapWebFile).updateConfidential(true);
        FAPPersUtil.updateSyMParameter("SSL", "true");
        FAPPersUtil.updateSyMParameter("IS_PORT_CHANGED", "true");
    }
    
    public boolean isKeystoreEncryptionEnabled() {
        return Boolean.valueOf(FAPPersUtil.getSyMParameter("IS_ENCRYPTION_ENABLED"));
    }
    
    public String getEncryptedKeystorePass() {
        return FAPPersUtil.getEncryptedKeyStorePassword();
    }
    
    public String getMaskedKeystorePass() {
        // Returns a fixed literal, never the stored password.
        return "${DSP.keystorePass}";
    }
    
    public void setEncryptedKeystorePass() {
        // keystorePass is inherited from SSLImpl; its current value is written, so it must be set
        // before this call.
        FAPPersUtil.updateSyMParameter("KEYSTORE_PASSWORD", keystorePass);
    }
    
    public void setKeystoreEncryptionStatus(boolean status) {
        FAPPersUtil.updateSyMParameter("IS_ENCRYPTION_ENABLED", String.valueOf(status));
    }

}
