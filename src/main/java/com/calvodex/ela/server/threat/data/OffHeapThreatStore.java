/*
 * Stores threat feed data in the shared MapDB instance as tree maps of long keys and long values
 * and as string hash sets, taking MapDB's global lock around every open, existence check, commit
 * and compaction. Removing a tree or set clears its contents in place instead of deleting the
 * named structure. Each onRemovedLocked call adds one to a counter, and tree removal sets a flag.
 * onCommitLocked uses these two values to decide whether to compact the store file after
 * committing, following the same rules as OffHeapDataStore, and then resets them. The add, put,
 * unload, close and whitelisting hooks do nothing here.
 */
package com.calvodex.ela.server.threat.data;

import com.calvodex.ela.server.threat.config.ThreatConfigInfo;
import com.calvodex.ela.server.threat.util.ThreatUtil;

import java.io.File;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapdb.DB;
import org.mapdb.Serializer;

public class OffHeapThreatStore extends AbstractThreatStore<String, Long> {
	private static final Logger LOGGER = Logger.getLogger(OffHeapThreatStore.class.getName());
	/**
	 * Refreshed from MapDB.getInstance() by every onOpenLocked call, so it follows the shared
	 * instance.
	 */
	private DB mapDB;

	public OffHeapThreatStore() {
		super();
		isLockRequired = true;
	}

	@Override
	public boolean existsLocked(final String threatFeedType) {
		onOpenLocked();
		MapDB.acquireLock();
		try
		{
			// The DB is only checked when the base class reports no match, and that check runs
			// under the MapDB lock.
			return super.existsLocked(threatFeedType) || mapDB.exists(threatFeedType);
		}finally
		{
			MapDB.releaseLock();
		}
	}

	@Override
	public boolean isOpenLocked() {
		return mapDB != null && !mapDB.isClosed();
	}

	@Override
	public NavigableMap<Long, Long> getMapLocked(String mapName) {
		this.onOpenLocked();
		MapDB.acquireLock();
		try
		{
			//storing sorted longs
			return mapDB.treeMap(mapName)
					.keySerializer(Serializer.LONG)
					.valueSerializer(Serializer.LONG)
					.createOrOpen();
		}finally
		{
			MapDB.releaseLock();
		}
	}

	@Override
	public Set<String> getSetLocked(String mapName) {
		this.onOpenLocked();
		MapDB.acquireLock();
		try
		{
			return mapDB.hashSet(mapName).serializer(Serializer.STRING).createOrOpen();
		}finally
		{
			MapDB.releaseLock();
		}
	}

	@Override
	public void removeTreeSafe(String threatFeedType) {
		// Clearing leaves the named map in the DB, so a later getMapLocked with the same name
		// reopens it empty instead of creating a new one.
		this.getMapLocked(threatFeedType).clear();
	}

	@Override
	public void removeSTreeSafe(String mapName) {
		this.getSetLocked(mapName).clear();
	}

	@Override
	public void onUnloadTreeLocked() {
	}

	@Override
	public void onOpenLocked() {
		mapDB = MapDB.getInstance();
	}

	/**
	 * Set on tree removal and cleared after a compaction attempt; while set, the next commit
	 * compacts regardless of the removal count.
	 */
	private final AtomicBoolean isServerDeleted = new AtomicBoolean(false);
	@Override
	public void onRemoveTreeLocked(String threatFeedType) {
		isServerDeleted.set(true);
	}

	/**
	 * Counts removal calls, not entries: each onRemovedLocked call adds exactly one.
	 */
	private final AtomicLong clearedEntries = new AtomicLong(0);
	@Override
	public void onRemovedLocked() {
		// Unlike OffHeapDataStore, which adds the size of each cleared tree, this adds one per
		// call, so the threshold here is measured in calls.
		clearedEntries.incrementAndGet();
	}

	@Override
	public void onCommitLocked() {
		if(this.mapDB != null){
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
		// This also clears the interrupt flag; an interrupted commit returns before compaction and
		// keeps both counters for the next commit.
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
		if(this.mapDB != null){
			MapDB.acquireLock();
			try
			{
				LOGGER.log(Level.INFO, "Initial mapdb file size: {0}", new Object[] { ThreatUtil.prettyPrintFileSize(mapDBFile.length()) });
				MapDBUtil.commitAndCompactMapDBStore(this.mapDB,ThreatConfigInfo.getThreatStorePath());
			}
			finally
			{
				MapDB.releaseLock();
			}
		}else{
			LOGGER.log(Level.INFO, "Trying to close empty mapdb");
		}

		// The consistency result only selects the log line; the counters are reset below in either
		// case.
		if(MapDB.checkMapDBConsistency()) {
			LOGGER.log(Level.INFO, "ThreatManagement Compact process successful, timeTaken: {0}", new Object[] { ThreatUtil.prettyPrintTime(System.nanoTime() - startTime) });
		}else {
			LOGGER.log(Level.INFO, "ThreatManagement Compact process failed, timeTaken: {0}", new Object[] { ThreatUtil.prettyPrintTime(System.nanoTime() - startTime) });
		}
		LOGGER.log(Level.INFO, "Final mapdb file size: {0}", new Object[] { ThreatUtil.prettyPrintFileSize(mapDBFile.length()) });
		// Reset runs even when mapDB was null and nothing was compacted.
		clearedEntries.getAndSet(0);
		isServerDeleted.set(false);
	}

	@Override
	public void unloadTreeLocked(String threatFeedType) {
	}

	@Override
	public void unloadSTreeLocked(String mapName) {
	}

	@Override
	public void onCloseLocked() {
	}

	@Override
	public void onAdd(String threatFeedType) {
	}

	@Override
	public void onPut(String threatFeedType) {
	}

	@Override
	public void onAddWhitelistingSource() {
	}

	@Override
	public void onRemoveWhitelistingSource() {
	}

	@Override
	public void onPersist() {
		// Nothing is written here, because commits go to disk in onCommitLocked; only the base
		// class's modified-tree record is cleared.
		modifiedTrees.clear();
	}
}
