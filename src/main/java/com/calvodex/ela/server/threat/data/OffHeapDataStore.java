/*
 * Keeps threat source data in named MapDB tree maps inside the shared instance returned by
 * MapDB.getInstance(), and holds MapDB's global lock around every map lookup, commit and
 * compaction. Maps whose name contains "IP" get long keys, all others string keys, and both kinds
 * store values through ThreatSourceDataSerializer. Clearing a tree adds its size to a running
 * count, and removing a tree sets a flag. onCommitLocked commits first, then compacts the store
 * file if the file exists and either the flag is set or the count exceeds a configured minimum,
 * after which it resets both.
 */
package com.calvodex.ela.server.threat.data;

import com.calvodex.ela.server.threat.config.ThreatConfigInfo;
import com.calvodex.ela.server.threat.util.ThreatUtil;

import java.io.File;
import java.util.NavigableMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapdb.DB;
import org.mapdb.Serializer;

public class OffHeapDataStore extends AbstractDataStore {
	private static final Logger LOGGER = Logger.getLogger(OffHeapDataStore.class.getName());
	/**
	 * Set by onRemoveTreeLocked and cleared after each compaction attempt; while set, the next
	 * commit compacts whatever the cleared count is.
	 */
	private final AtomicBoolean isServerDeleted = new AtomicBoolean(false);
	/**
	 * Entries dropped by removeTreeLocked since the last compaction attempt; onCommitLocked
	 * compares it with the configured minimum.
	 */
	private final AtomicInteger clearedEntries = new AtomicInteger(0);
	private DB mapDB;

	public OffHeapDataStore() {
		super();
		isLockRequired = true;
		onOpen();
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected NavigableMap<?, ThreatSourceData> getTreeLocked(final String mapName) {
		// The shared DB is fetched again on every lookup rather than kept from construction, so
		// the field always points at the current instance.
		onOpenLocked();
		MapDB.acquireLock();
		try {
			// createOrOpen reopens a map that already exists under this name, so a name's key type
			// must stay the same across runs; for example, "IP" in the name always means long
			// keys.
			if (mapName.contains("IP")) {
				return mapDB.treeMap(mapName)
						.keySerializer(Serializer.LONG)
						.valueSerializer(new ThreatSourceDataSerializer())
						.createOrOpen();
			} else {
				return mapDB.treeMap(mapName)
						.keySerializer(Serializer.STRING)
						.valueSerializer(new ThreatSourceDataSerializer())
						.createOrOpen();
			}
		}finally {
			MapDB.releaseLock();
		}
	}

	@Override
	protected boolean isOpenLocked() {
		return mapDB != null && !mapDB.isClosed();
	}

	@Override
	protected void onOpenLocked() {
		mapDB = MapDB.getInstance();
	}

	@Override
	protected void removeTreeLocked(String treeName) {
		// The size is read before the clear so the count reflects the entries removed; clearing a
		// tree of 500 entries adds 500.
		clearedEntries.addAndGet(getTree(treeName,true).size());
		getTreeLocked(treeName).clear();
	}

	@Override
	protected void unloadTreeLocked(String mapName) {
	}

	@Override
	protected void onUnloadTreeLocked() {
	}

	@Override
	protected void onCommitLocked() {
		if(mapDB != null){
			MapDB.acquireLock();
			try
			{
				mapDB.commit();
			}finally
			{
				MapDB.releaseLock();
			}
		}else{
			LOGGER.log(Level.INFO, "Trying to commit null mapdb");
		}
		// Thread.interrupted() also clears the interrupt flag; an interrupted commit skips
		// compaction but keeps both counters, so a later commit can still compact.
		if(Thread.interrupted()) {
			return;
		}
		File mapDBFile = new File(ThreatConfigInfo.getThreatStorePath());
		boolean compactRequired = false;
		if(!mapDBFile.exists()) {
			LOGGER.log(Level.INFO, "ThreatManagement Compact request rejected, File not found");
		}else if(isServerDeleted.get()) {
			LOGGER.log(Level.INFO, "ThreatManagement Compact process request approved, server deleted");
			compactRequired = true;
		}else if(ThreatConfigInfo.getDefaultMapdbCompactMinRemovedEntries() < clearedEntries.get()) {
			LOGGER.log(Level.INFO, "Compact request approved, filelength {0}, clearedentries {1}", new Object[] { mapDBFile.length(), clearedEntries.get() });
			compactRequired = true;
		}else {
			LOGGER.log(Level.INFO, "Compact request rejected - No valid condition found");
		}
		if(!compactRequired) {
			return;
		}
		final long startTime = System.nanoTime();
		if(mapDB != null){
			MapDB.acquireLock();
			try
			{
				LOGGER.log(Level.INFO, "Initial mapdb file size: {0}", ThreatUtil.prettyPrintFileSize(mapDBFile.length()));
				MapDBUtil.commitAndCompactMapDBStore(mapDB,ThreatConfigInfo.getThreatStorePath());
			}finally
			{
				MapDB.releaseLock();
			}
		}else{
			LOGGER.log(Level.INFO, "Trying to close empty mapdb");
		}

		// The consistency result only chooses the log message; the counters below are reset either
		// way.
		if(MapDB.checkMapDBConsistency()) {
			LOGGER.log(Level.INFO, "ThreatManagement Compact process successful, timeTaken: {0}", ThreatUtil.prettyPrintTime(System.nanoTime()-startTime));
		}else {
			LOGGER.log(Level.INFO, "ThreatManagement Compact process failed, timeTaken: {0}", ThreatUtil.prettyPrintTime(System.nanoTime()-startTime));
		}
		LOGGER.log(Level.INFO, "Final mapdb file size: {0}", ThreatUtil.prettyPrintFileSize(mapDBFile.length()));
		// Both are reset even when mapDB was null and no compaction ran.
		isServerDeleted.set(false);
		clearedEntries.getAndSet(0);
	}

	@Override
	protected void onCloseLocked() {
	}

	@Override
	protected void onRemoveTreeLocked(String treeName) {
		// Any tree removal marks the next commit for compaction, whatever the tree's size.
		isServerDeleted.set(true);
	}

	@Override
	protected void onPut(String treeName) {
	}

	@Override
	public void onPersist() {
		// Nothing is written here, because data reaches disk in onCommitLocked; only the base
		// class's record of modified trees is cleared.
		modifiedTrees.clear();
	}
}
