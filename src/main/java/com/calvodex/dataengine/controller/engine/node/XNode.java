package com.calvodex.dataengine.controller.engine.node;

/**
 * Stand-in for a data engine node that runs as a separate process (apps/dataengine-xnode) and is
 * reached over its own protocol. That process is not part of this server: such a node is always
 * RED, its settings keep it out of the repository sync, and every call on it fails.
 */
public class XNode extends DENode {

    private final Settings settings = new Settings();

    public XNode(String nodeHost) {
        super(nodeHost);
    }

    @Override
    public String getLocation() {
        return "native";
    }

    @Override
    public String getServiceName() {
        return "DataEngine-XNode";
    }

    @Override
    public String getState() {
        return "RED";
    }

    public Settings getSettings() {
        return settings;
    }

    @Override
    public Admin admin() throws Exception {
        throw unavailable();
    }

    @Override
    public DR DR() throws Exception {
        throw unavailable();
    }

    private Exception unavailable() {
        return new Exception("XNode '" + getNodeHost() + "' is not available");
    }

    public static class Settings {
        public final Setting xnode_dr_sync_onstartup = new Setting(Boolean.FALSE);
    }

    public static class Setting {
        private final Object value;

        Setting(Object value) {
            this.value = value;
        }

        public Object value() {
            return value;
        }
    }
}
