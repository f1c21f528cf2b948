/*
 * Declares the status queries and lifecycle callbacks (open, commit, persist, close, unload, tree
 * removal) of a threat data store.
 */
package com.calvodex.ela.server.threat.data;

interface Store {
	String getStats();

	boolean isLocked();

	boolean isOpen();

	void onOpen();

	boolean exists(String treeName);

	void onRemoveTree(String treeName);

	void onCommit();

	void onPersist();

	void onClose();

	void onUnloadTree();
}
