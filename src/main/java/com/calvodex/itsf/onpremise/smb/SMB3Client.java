/*
 * Supplies an smbj SMBClient built from one shared SmbConfig. The static block first tries a JCE
 * provider with data encryption and multi-protocol negotiation, and if building that throws, falls
 * back to negotiation only.
 */
package com.calvodex.itsf.onpremise.smb;

import com.hierynomus.security.jce.JceSecurityProvider;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;

class SMB3Client
{
    private SMBClient smbclient;

    static
    {
        try
        {
            smbConfig = SmbConfig.builder().withSecurityProvider(new JceSecurityProvider()).withEncryptData(true).withMultiProtocolNegotiate(true).build();
        }
        catch (Exception e)
        {
            smbConfig = SmbConfig.builder().withMultiProtocolNegotiate(true).build();
        }

    }

    private static SmbConfig smbConfig;

    public SMB3Client()
    {
        smbclient = new SMBClient(smbConfig);
    }

    public SMBClient getSmbClient()
    {
        return smbclient;
    }
}
