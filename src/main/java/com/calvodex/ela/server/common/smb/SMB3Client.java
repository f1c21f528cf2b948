/*
 * Holds one SmbConfig for the class and gives each instance its own SMBClient built from it. The
 * static block first tries an encrypted configuration with the Bouncy Castle security provider and
 * an explicit SMB 3.x and 2.x dialect list. If building that throws, it falls back to a plain
 * multi-protocol configuration.
 */
package com.calvodex.ela.server.common.smb;

import com.hierynomus.mssmb2.SMB2Dialect;
import com.hierynomus.security.bc.BCSecurityProvider;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;

import java.util.logging.Level;
import java.util.logging.Logger;

class SMB3Client {
    /**
     * Reads the static smbConfig, which the static block has already set by the time any instance
     * is created.
     */
    private SMBClient smbclient=new SMBClient(smbConfig);
    private static final Logger LOGGER = Logger.getLogger(SMB3Client.class.getName());
    private static SmbConfig smbConfig;

    static {
        try {
            smbConfig = SmbConfig.builder()
                    .withBufferSize(65536) // supports buffer size upto 64kb
                    .withSecurityProvider(new BCSecurityProvider())
                    .withEncryptData(true)
                    .withMultiProtocolNegotiate(true)
                    .withDialects(SMB2Dialect.SMB_3_1_1, SMB2Dialect.SMB_3_0_2, SMB2Dialect.SMB_3_0, SMB2Dialect.SMB_2_1, SMB2Dialect.SMB_2_0_2)
                    .build();
        } catch (Exception e) {
            // The fallback drops encryption, the buffer size and the fixed dialect list.
            LOGGER.log(Level.INFO, "Exception occurred in SMB config with encryption. Reverting to basic config. Exception:", e);
            smbConfig = SmbConfig.builder()
                    .withMultiProtocolNegotiate(true)
                    .build();
        }
    }

    public SMB3Client()
    {
    }

    public SMBClient getSmbClient(){
        return  smbclient;
    }
}
