/*
 * Data repository actions for XNode deployments, mainly pushing repository definitions, schemas
 * and block metadata to data nodes. NodeActions has two modes, chosen by whether it holds a node.
 * The shared instance from nodeActions() holds none and sends to every connected node, while
 * nodeActions(DENode) builds a new instance aimed at that one node. The migration hooks only write
 * log lines.
 */
package com.calvodex.dsp.framework.objects.dataengine.xnode;

import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.actions.CtlrDataRepositoryActions;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepositoryManager;
import com.calvodex.dataengine.controller.engine.node.DENode;
import com.calvodex.dataengine.controller.engine.node.XNode;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class XNodeCtlrDataRepositoryActions extends CtlrDataRepositoryActions {

	private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");
	
	/**
	 * Built once in the constructor with no node, so every nodeActions() call returns the same
	 * instance, which sends to all nodes.
	 */
	private NodeActions nodeActions;
	
	public XNodeCtlrDataRepositoryActions(CtlrDataRepositoryManager dataRepositoryManager) {
		super(dataRepositoryManager); 
		nodeActions = new NodeActions();
	}

	public void migrateLegacyConf() throws Exception {
		LOGGER.info("DE Conf-Migration :: STARTED");
		LOGGER.info("DE Conf-Migration :: No conf Migration needed");
		LOGGER.info("DE Conf-Migration :: COMPLETED!");
	}

	public void migrateLegacyData() throws Exception {
		LOGGER.info("DE Data-Migration :: STARTED");
		LOGGER.info("DE Conf-Migration :: No Data Migration needed");
		LOGGER.info("DE Conf-Migration :: COMPLETED!");
	}

	@Override
	public NodeActions nodeActions() throws Exception {
		return nodeActions;
	}

	@Override
	public NodeActions nodeActions(DENode deNode) throws Exception {
		// A new instance is made on each call, so the target node never ends up on the shared
		// instance.
		return new NodeActions( deNode);
	}

	public class NodeActions extends CtlrDataRepositoryActions.NodeActions{
		private DENode deNode;

		public NodeActions() {
			super();
		}

		public NodeActions(DENode deNode) { 
			super();
			this.deNode = deNode;
		}

		public JSONObject syncDR(JSONArray drList) throws Exception { 
			JSONObject respObj = new JSONObject();
			// All-nodes mode: a node is synced only if its state is GREEN and its
			// xnode_dr_sync_onstartup setting is true; other nodes are logged and skipped.
			if(this.deNode==null) { // Sync for all nodes
				ArrayList<DENode> deNodes = DE.deNodes().nodes();
				for (DENode deNode : deNodes) { // Loop through each node connected to Controller
					// Each listed node is cast to XNode, so a node of another type throws
					// ClassCastException here.
					XNode xnode = (XNode) deNode;
					LOGGER.info("Going to SYNC datarepository with xnode "+xnode.getNodeHost());
					if(xnode.getState().equals("GREEN")) {
						if((boolean) xnode.getSettings().xnode_dr_sync_onstartup.value()) {
							// Each sync overwrites respObj, so the method returns the last synced
							// node's response, or an empty object if no node qualified.
							respObj = xnode.DR().syncDR(drList);
							LOGGER.info("SYNCED datarepository with xnode "+xnode.getNodeHost());
						}else {
							LOGGER.info("Datarepository SYNC DISABLED for xnode "+xnode.getNodeHost());
						}
					}else {
						LOGGER.info("Datarepository SYNC Failed for xnode "+xnode.getNodeHost()+" due to XNode state "+xnode.getState() );
					}
				}
			}else {
				// Single-node mode calls the node directly, without checking its state or setting.
				respObj = this.deNode.DR().syncDR(drList);
				LOGGER.info("SYNCED datarepository with xnode "+ this.deNode.getNodeHost());
			}
			return respObj;
		}

		/**
		 * Uses the same two modes and checks as syncDR, applied to repository schemas.
		 */
		public JSONObject syncDRSchema(JSONObject drSchemaList) throws Exception {
			JSONObject respObj = new JSONObject();
			if(this.deNode==null) { // Sync for all nodes
				ArrayList<DENode> deNodes = DE.deNodes().nodes();
				for (DENode deNode : deNodes) { // Loop through each node connected to Controller
					XNode xnode = (XNode) deNode;
					LOGGER.info("Going to SYNC datarepository schema with xnode "+xnode.getNodeHost());
					if(xnode.getState().equals("GREEN")){
						if((boolean) xnode.getSettings().xnode_dr_sync_onstartup.value()) {
							respObj = xnode.DR().syncDRSchema(drSchemaList);
							LOGGER.info("SYNCED datarepository schema with xnode "+xnode.getNodeHost());
						}else {
							LOGGER.info("Datarepository SYNC DISABLED for xnode "+xnode.getNodeHost());
						}
					}else {
						LOGGER.info("Datarepository SYNC Failed for xnode "+xnode.getNodeHost()+" due to XNode state "+xnode.getState() );
					}
				}
			}else {
				respObj = this.deNode.DR().syncDRSchema(drSchemaList);
				LOGGER.info("SYNCED datarepository schema with xnode "+ this.deNode.getNodeHost());
			}
			return respObj;
		}

		/**
		 * Has no all-nodes branch, so it needs an instance built by nodeActions(DENode); the
		 * shared instance holds no node.
		 */
		public JSONObject syncDRBlocksMetaInfo(JSONObject drList) throws Exception {
			return this.deNode.DR().syncDRBlocksMetaInfo(drList);
		}
		
		public DENode getDENode() {
			return deNode;
		}
	}
}
