/*
 * Keeps threat-data trees in JVM memory and mirrors them to Kryo files, one per tree, each named
 * with the tree name, an underscore and a millisecond timestamp. Puts mark trees as modified.
 * onPersist writes each modified tree to a new file and deletes the older files only when every
 * write succeeds; otherwise it deletes the new files and retries itself, up to three times in all.
 * onOpenLocked reads the files back once, unless an unload or a failed read clears the loaded
 * flag.
 */
package com.calvodex.ela.server.threat.data;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.calvodex.ela.server.threat.config.ThreatConfigInfo;
import com.calvodex.ela.server.threat.constants.ThreatConstants;
import com.calvodex.ela.server.threat.util.ThreatUtil;
import com.zoho.za.commons.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class JVMDataStore extends AbstractDataStore {
	private static final Logger LOGGER = Logger.getLogger(JVMDataStore.class.getName());
	/**
	 * Set before loading starts, so repeated opens skip the disk; cleared by onUnloadTreeLocked or
	 * by a failed file read, so the next open loads again.
	 */
	private AtomicBoolean isPersistedDataLoaded = new AtomicBoolean(false);
	/**
	 * Counts down on each failed persist and is reset after a full success or a commit.
	 */
	private int persistRetryAttemptsLeft = 3; //      no.of retries needed


	public JVMDataStore() {
		isLockRequired = false;
		onOpen();
	}

	 /**
	  * Writing and reading both use this setup, so the registered classes match on both sides.
	  */
	 private Kryo getKryo(){
	        Kryo kryo = new Kryo();
	        kryo.register(HashMap.class);
	        kryo.register(JSONArray.class);
	        kryo.register(ArrayList.class);
	        kryo.register(JSONObject.class);
	        return kryo;
	    }


	@Override
	public void onPersist() {

		Kryo kryo = getKryo();
		HashMap<String, NavigableMap<?,?>>trees = getTrees();

		if (!modifiedTrees.isEmpty()) {

			// Stays true only if the directory listing and every tree write succeed; the finally
			// block then chooses between commit and rollback.
			boolean[] isUpdateSuccessful = new boolean[] { true };  
			
			File kryoPersistDir = ThreatConfigInfo.getKryoStoragePathFile();
			boolean oldVersionExists = false;
			File[] oldVersionFiles = null;
			try {
				// Snapshot of the files that existed before this attempt, used later to tell old
				// files from new ones.
				oldVersionFiles = kryoPersistDir.listFiles((dir, name) -> name.matches(ThreatConstants.PERSISTED_TA_FILE_PATTERN));
				if (oldVersionFiles.length > 0) {
					oldVersionExists = true;
				}
				for (String tree : modifiedTrees) {
					// Empty or absent trees get no new file, but on success their old files are
					// still deleted below.
					if (trees.containsKey(tree) && trees.get(tree).size() > 0) {
						String outputFile = ThreatConstants.KRYO_BASE_DIR + File.separator + tree + "_" + System.currentTimeMillis();
						try(Output output = new Output(new FileOutputStream(outputFile))) {
							kryo.writeObject(output, trees.get(tree));
							LOGGER.log(Level.INFO, "Persisted tree: {0}", tree);
						} catch(Exception ex) {
							isUpdateSuccessful[0] = false;
							LOGGER.log(Level.SEVERE , "Exception occurred when persisting tree:{0} , Info:{1} ",new Object[]{tree, ex.getMessage()});
						}
					}
				}
			} catch(Exception ex) {
				isUpdateSuccessful[0] = false;
				LOGGER.log(Level.SEVERE, "Exception in persistDataStore" , ex);
			} finally {
				if (isUpdateSuccessful[0]) { // entire updation process is successful

					if (oldVersionExists) {
						// remove old version files			
						for (File oldVersionFile : oldVersionFiles) {
							String fileName = oldVersionFile.getName();		
							// The tree name is the text before the last underscore, so file X_42
							// belongs to tree X even when X itself contains underscores.
							if (modifiedTrees.contains(fileName.substring(0, fileName.lastIndexOf('_')))) {
								oldVersionFile.delete();
							}
						}
					}
					persistRetryAttemptsLeft = 3;   // After successfully persisting all modified trees - the counter resets back
					modifiedTrees.clear();

				} else {    // some problem occured while updating the datastore. so we roll back the changes, and delete the created files
					// Lists the directory again; removing the earlier snapshot leaves only the
					// files written in this attempt.
					Set<File> allFiles = new HashSet<File>(Arrays.asList (kryoPersistDir.listFiles((dir, name) -> name.matches(ThreatConstants.PERSISTED_TA_FILE_PATTERN))));
					allFiles.removeAll(Arrays.asList(oldVersionFiles));		// files which are created newly
					allFiles.forEach(file -> file.delete());
					persistRetryAttemptsLeft--;
					if (persistRetryAttemptsLeft > 0) {
						// modifiedTrees was not cleared, so the same trees are written again; from
						// 3 attempts, failures leave 2, 1, then 0 and stop.
						onPersist();        // retry persisting while attempts are left
					}

				}
			}
		}
	}

	@Override
	protected NavigableMap<?, ThreatSourceData> getTreeLocked(String treeName) {
		return treeName.contains("IP") ? new TreeMap<>(): new TreeMap<>();
	}

	@Override
	public boolean isOpenLocked() {
		return true;
	}

	@Override
	protected void removeTreeLocked(String treeName) {
		getTrees().remove(treeName);
	}

	@Override
	protected void unloadTreeLocked(String treeName) {
		if (!modifiedTrees.isEmpty()) {
			// Flushes pending changes before the tree leaves memory, so a later open can reload it
			// from disk.
			onPersist();
		}
		getTrees().remove(treeName);   
	}

	@Override
	protected void onUnloadTreeLocked() {
		isPersistedDataLoaded.set(false);  // to restart the loading of trees into memory
	}

	@Override
	public void onOpenLocked() {
		if (!isPersistedDataLoaded.get()) {
			isPersistedDataLoaded.set(true);
			Kryo kryo = getKryo();
			HashMap<String, NavigableMap<?,?>> trees = getTrees();

			LOGGER.log(Level.INFO, "Loading persisted DataStore data");
			File kryoPersistDir = ThreatConfigInfo.getKryoStoragePathFile();
			File[] persistedFiles = kryoPersistDir.listFiles((dir, name) -> name.matches(ThreatConstants.PERSISTED_TA_FILE_PATTERN));

			for(File file : persistedFiles) {
				String fileName = file.getName();
				// A TA file is deleted instead of loaded when its name lacks the current URL tree
				// name (for URL files) or the current IP tree name (for all others).
				if (fileName.startsWith("TA") 
						&& (fileName.contains("URL") ? !fileName.contains(ThreatUtil.currentURLDataTree.toString()) 
								: !fileName.contains(ThreatUtil.currentIPDataTree.toString()))) {
					LOGGER.log(Level.WARNING, "Skipping and deleting invalid persisted threat analytics file: " + fileName);
					FileUtils.deleteFile(file);
				} else {
					LOGGER.log(Level.INFO, "Loading persisted file: " + fileName);
					try(Input input = new Input(new FileInputStream(file));) {
						// When one tree has several files, only the first one read into an absent
						// or empty tree is kept.
						String treeName = fileName.substring(0, file.getName().lastIndexOf('_'));
						if (!trees.containsKey(treeName) || trees.get(treeName).isEmpty()) {   // load persisted data only if the particular tree doesn't exist or is empty
							trees.put(treeName, kryo.readObject(input, TreeMap.class));
						}
					}  catch(Exception ex) {
						LOGGER.log(Level.SEVERE, "Exception when Loading persisted DataStore data. File: {0}. Info: {1}", new Object[]{file, ex});
						isPersistedDataLoaded.set(false);
					}
				}
			}
			LOGGER.log(Level.INFO, "Loaded persisted DataStore data");
		}
	}

	@Override
	public void onCloseLocked() {
		onPersist();
	}

	@Override
	protected void onRemoveTreeLocked(String treeName) {
		File kryoPersistDir = ThreatConfigInfo.getKryoStoragePathFile();
		// Matches every file whose name contains the tree name, except IP_RANGE files.
		File[] filesToBeRemoved = kryoPersistDir.listFiles((dir,name) ->  name.contains(treeName) && !name.contains("IP_RANGE")); 
		for(File file : filesToBeRemoved) {
			file.delete();
			LOGGER.log(Level.INFO, "Removed persisted file of deleted server: "+file.getName());
		}
	}


	@Override
	protected void onPut(String treeName) {
		// This only marks the tree; nothing is written until onPersist runs.
		modifiedTrees.add(treeName);
	}

	@Override
	protected void onCommitLocked() {
		persistRetryAttemptsLeft = 3;
	}


}
