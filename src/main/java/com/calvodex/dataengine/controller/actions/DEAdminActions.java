package com.calvodex.dataengine.controller.actions;

import com.calvodex.dataengine.controller.engine.node.DENode;

/**
 * Administrative checks the product makes on a data engine node before the controller uses it.
 */
public abstract class DEAdminActions {

    /** True when the node's build suits this product; throws with the reason otherwise. */
    public abstract boolean isNodeCompatible(DENode deNode) throws Exception;
}
