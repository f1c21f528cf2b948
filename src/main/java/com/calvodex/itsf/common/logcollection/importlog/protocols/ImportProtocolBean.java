/*
 * Mutable holder for one import protocol's settings: its id, handler class name, display name,
 * credential, protocol-specific extended info and target device. Protocol handlers read the
 * credential, device name and extended info from it when they connect. The no-argument constructor
 * looks up the id for "SMB-Windows" through ImportProtocolUtils, so it can fail with a lookup
 * error.
 */
package com.calvodex.itsf.common.logcollection.importlog.protocols;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.logcollection.importlog.protocols.list.extendedinfo.ProtocolExtendedInfo;
import com.calvodex.itsf.common.logcollection.importlog.utils.ImportProtocolUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ImportProtocolBean {

    private long protocolId;
    /**
     * Name of the handler class for this protocol, stored as a string; nothing in this class
     * resolves or instantiates it.
     */
    private String protocolHandlerClass = null;
    private String protocolName = null;
    /**
     * Protocol-specific details such as the S3 bucket name and region; handlers cast it to their
     * own subtype, so it must match the protocol.
     */
    private ProtocolExtendedInfo extendedInfo = null;
    private String deviceName = null;
    private BaseCredential credential = null;
    private static final Logger LOGGER = Logger.getLogger(ImportProtocolBean.class.getName());

    public ImportProtocolBean(long protocolId) {
        this.protocolId = protocolId;
    }

    public ImportProtocolBean() throws BaseStatusCode, DataAccessException {
        this.protocolId = ImportProtocolUtils.getProtocolId("SMB-Windows");
    }

    public long getProtocolId() {
        return protocolId;
    }

    public void setProtocolId(long protocolId) {
        this.protocolId = protocolId;
    }

    public String getProtocolHandlerClass() {
        return protocolHandlerClass;
    }

    public void setProtocolHandlerClass(String protocolHandlerClass) {
        this.protocolHandlerClass = protocolHandlerClass;
    }

    public String getProtocolName() {
        return protocolName;
    }

    public void setProtocolName(String protocolName) {
        this.protocolName = protocolName;
    }

    public BaseCredential getCredential() {
        return credential;
    }

    public void setCredential(BaseCredential credential) {
        this.credential = credential;
    }

    public ProtocolExtendedInfo getExtendedInfo() {
        return extendedInfo;
    }

    public void setExtendedInfo(ProtocolExtendedInfo extendedInfo) {
        this.extendedInfo = extendedInfo;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        if (deviceName == null || deviceName.isEmpty() || deviceName.equalsIgnoreCase("localhost")) {
            try {
                deviceName = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                // If the host name lookup fails, the incoming value is stored unchanged, so the
                // device name can still end up null, empty or "localhost".
                LOGGER.log(Level.SEVERE, "Exception while getting local host :", e);
            }
        }
        this.deviceName = deviceName;
    }
}
