package com.me.dsp.casb.op.threadjob.sync;

import com.calvodex.dsp.casb.component.communication.tcp.TcpClient;
import com.calvodex.dsp.casb.component.config.src.WebGateway;
import com.calvodex.dsp.casb.component.config.src.WebGatewayManager;
import com.calvodex.dsp.casb.constants.enumeration.CasbSyncType;
import com.calvodex.dsp.casb.deploy.common.threadjob.sync.WebGatewaySyncThreadJob;
import com.me.dsp.casb.op.threadjob.PremThreadJob;

import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Tells one web gateway (input: alias) that its configuration changed on this server. The gateway
 * then fetches what changed itself (checkVersion, sync per type, matchVersion of CasbAgentRest);
 * the message carries this server's current version of each sync type so the gateway can tell
 * what to fetch. Delivered over the gateway's TCP channel like the ping. A gateway that cannot be
 * reached keeps the failure as its sync message and picks the change up on its next regular check.
 */
public class PremWebGatewaySyncThreadJob extends PremThreadJob {

    /** Gateway-side URL of the sync request (the agent's side is not part of this code base). */
    public static final String SYNC_URL = "api/agent/webgateway/sync";

    static {
        setupPool(WebGatewaySyncThreadJob.getInstance());
    }

    public PremWebGatewaySyncThreadJob(Long jobId) {
        super(jobId);
    }

    /** This server's version of each sync type the gateway compares. */
    static JSONObject versions(WebGateway gateway) throws Exception {
        JSONObject versions = new JSONObject();
        for (CasbSyncType type : CasbSyncType.values()) {
            Long version = gateway.version().getVersion(type);
            if (version != null) {
                versions.put(type.name(), version);
            }
        }
        return versions;
    }

    @Override
    protected void doJob(Map<String, String> inputs) throws Exception {
        String alias = inputs.get("alias");
        WebGateway gateway = alias == null ? null : WebGatewayManager.getWebGatewayObjectByAlias(alias);
        if (gateway == null || Boolean.TRUE.equals(gateway.isDeleted())) {
            LOGGER.log(Level.INFO, "Casb - PremWebGatewaySyncThreadJob - gateway {0} not found", alias);
            return;
        }
        if (!gateway.config().isEnabled()) {
            return;
        }
        try {
            JSONObject msg = new JSONObject();
            msg.put("AGENT_ALIAS", alias);
            msg.put("DATA", versions(gateway));
            TcpClient client = gateway.getTcpClient(SYNC_URL);
            client.sendMsg(msg, gateway);
            LOGGER.log(Level.FINE, "Casb - PremWebGatewaySyncThreadJob - sync sent to {0}", alias);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Casb - PremWebGatewaySyncThreadJob - gateway {0} not reached: {1}", new Object[]{alias, ex.getMessage()});
            gateway.syncStatus().updateMsg(ex.getMessage());
        }
    }
}
