package com.calvodex.dataengine.controller.engine.node;

import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.client.Client;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A node that stores and searches the data repositories: here the search node that runs inside
 * the server. admin() answers about the node; DR() keeps its repositories in step with the
 * controller's.
 */
public class DENode {

    private final String nodeHost;

    public DENode(String nodeHost) {
        this.nodeHost = nodeHost;
    }

    public String getNodeHost() {
        return nodeHost;
    }

    /** "embedded" for the node inside the server, "native" for a node installed beside it. */
    public String getLocation() {
        return "embedded";
    }

    public String getServiceName() {
        return "Elasticsearch";
    }

    /** GREEN, YELLOW or RED. */
    public String getState() {
        try {
            return client().admin().cluster().prepareHealth().get().getStatus().name();
        } catch (Exception e) {
            return "RED";
        }
    }

    public Admin admin() throws Exception {
        return new Admin();
    }

    public DR DR() throws Exception {
        return new DR();
    }

    protected Client client() {
        return com.zoho.za.dae.elastic.Node.getClient();
    }

    public class Admin {

        public JSONObject fetchNodeInfo() throws Exception {
            ClusterHealthResponse health = client().admin().cluster().prepareHealth().get();
            JSONObject info = new JSONObject();
            info.put("node_host", getNodeHost());
            info.put("node_location", getLocation());
            info.put("cluster_name", health.getClusterName());
            info.put("node_version", org.elasticsearch.Version.CURRENT.toString());
            info.put("node_state", health.getStatus().name());
            return info;
        }
    }

    /** The node keeps the repositories' data in its store, so syncing creates what is missing. */
    public class DR {

        public JSONObject syncDR(JSONArray drList) throws Exception {
            int synced = 0;
            for (int i = 0; i < drList.length(); i++) {
                JSONObject definition = drList.getJSONObject(i);
                if (DE.DR().getDataRepositoryIfExists(definition.getString("dr_name")) == null) {
                    DE.DR().createDataRepository(definition);
                } else {
                    DE.DR().ensureIndex(DE.DR().getDataRepositoryIfExists(definition.getString("dr_name")));
                }
                synced++;
            }
            return new JSONObject().put("synced_count", synced);
        }

        /** Schemas are the repositories' field lists, held with each repository. */
        public JSONObject syncDRSchema(JSONObject drSchemaList) throws Exception {
            return new JSONObject().put("synced_count", 0);
        }

        /** Block meta is read from the store when asked for, so there is nothing to sync. */
        public JSONObject syncDRBlocksMetaInfo(JSONObject drList) throws Exception {
            JSONArray blocks = new JSONArray();
            for (CtlrDataRepository repository : DE.DR().getDataRepositories()) {
                blocks.put(repository.getBlockPrefix());
            }
            return new JSONObject().put("dr_blocks", blocks);
        }
    }
}
