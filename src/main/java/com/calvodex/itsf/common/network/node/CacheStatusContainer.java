package com.calvodex.itsf.common.network.node;

/**
 * States a cached network node can be in, as stored in ELANetworkNodeInfo.STATUS.
 */
public class CacheStatusContainer {

    public enum NodeStatus {
        INACTIVE(0),
        ACTIVE(1);

        private final int status;

        NodeStatus(int status) {
            this.status = status;
        }

        /**
         * Null for a null or unknown code.
         */
        public static NodeStatus getStatus(Integer status) {
            if (status != null) {
                for (NodeStatus nodeStatus : values()) {
                    if (nodeStatus.status == status) {
                        return nodeStatus;
                    }
                }
            }
            return null;
        }
    }
}
