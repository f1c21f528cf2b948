/*
 * Works out how a change to one archive config's selected hosts and groups moves hosts between
 * configs. The first constructor reads the selection JSON. calcBufferChanges then diffs the
 * selection against the config's current sets, and getHostsToChange expands groups into hosts,
 * records moved hosts under their previous configs, updates the config's caches and asks Container
 * to reset host assignments. The second constructor only marks a disable request and leaves the
 * sets unset. calcBufferChanges must run before getHostsToChange, which reads the add and remove
 * sets it fills.
 */
package com.calvodex.ela.server.archive.config;

import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.ela.server.logsource.device.group.DeviceGroupUtil;
import com.calvodex.itsf.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ChangesHandler extends ChangesReflector{
    private static final Logger LOGGER = Logger.getLogger(ChangesHandler.class.getName());
    
    private final Long configID;
    
    /**
     * False means a new config: nothing is removed, and getHostsToChange resets buffers and
     * schedulers instead of updating device caches.
     */
    private boolean existingConfig = true;
    
    private List<String> configChanges;
    
    /**
     * Maps a config ID to the host IDs leaving that config. It is filled by getHostsToChange and
     * is never cleared.
     */
    private final HashMap<Long, Set<Long>> hostsToChange = new HashMap<>();
    
    private boolean disableArchivingReq = false;

    private Set<Long> hostIDsToAdd;
    private Set<Long> groupIDsToAdd;
    private Set<Long> hostIDsToRemove;
    private Set<Long> groupIDsToRemove;

    private Set<Long> selectedHostIDs;
    private Set<Long> selectedGroupIDs;
    private Set<Long> hostIDsConfigured;
    private Set<Long> groupIDsConfigured;
    
    protected ChangesHandler(JSONObject selectedDeviceList, Long configID, boolean existingConfig){
        this.separateHostAndGroupIDs(selectedDeviceList);
        this.configID = configID;
        this.existingConfig = existingConfig;
    }
    
    protected ChangesHandler(Long configID, boolean disableArchivingRequest){
        this.configID = configID;
        this.disableArchivingReq = disableArchivingRequest;
    }
    
    /**
     * Reads the "selectedDevices" and "selectedGroups" arrays. If either is missing or unreadable,
     * the exception is logged and any set not yet read stays null.
     */
    private void separateHostAndGroupIDs(JSONObject selectedDeviceList){
        try{
            this.selectedHostIDs = JSONUtil.convertJSONArrayToSet(selectedDeviceList.getJSONArray("selectedDevices"));
            this.selectedGroupIDs = JSONUtil.convertJSONArrayToSet(selectedDeviceList.getJSONArray("selectedGroups"));  
        }catch(Exception e){
            LOGGER.log(Level.WARNING, "Exception in separateHostAndGroupIDs for configID: {0} , {1} ", new Object[]{configID, e.toString()});
        }
    }
    
    /**
     * Example: configured hosts {1, 2} with selected hosts {2, 3} give hosts to add {3} and hosts
     * to remove {1}. For a new config the add sets are the whole selection and the remove sets
     * stay null. hostIDsConfigured and groupIDsConfigured here point to the config's own sets,
     * while the add and remove sets are copies.
     */
    protected void calcBufferChanges(){
        this.hostIDsToAdd = new HashSet<>(selectedHostIDs);
        this.groupIDsToAdd = new HashSet<>(selectedGroupIDs);
        if(existingConfig){
            this.hostIDsConfigured = Container.getConfigFromID(this.configID).hostIDsConfigured();
            this.groupIDsConfigured = Container.getConfigFromID(this.configID).groupIDsConfigured(); 
            this.hostIDsToAdd.removeAll(hostIDsConfigured);
            this.groupIDsToAdd.removeAll(groupIDsConfigured);
            this.hostIDsToRemove = new HashSet<>(hostIDsConfigured);
            this.groupIDsToRemove = new HashSet<>(groupIDsConfigured);
            this.hostIDsToRemove.removeAll(selectedHostIDs);
            this.groupIDsToRemove.removeAll(selectedGroupIDs);
        }
    }
    
    /**
     * Hands the selected sets themselves (not copies) to the config, then recomputes its deviceIDs
     * from them.
     */
    private void updateDeviceCaches(){
        this.hostIDsConfigured = this.selectedHostIDs;
        this.groupIDsConfigured = this.selectedGroupIDs;
        ArchiveConfiguration config = Container.getConfigFromID(this.configID);
        config.setHostIDsConfigured(this.hostIDsConfigured);
        config.setGroupIDsConfigured(this.groupIDsConfigured);
        config.populateDeviceIDs();
    }
    
    protected Set<Long> getHostIDsToAdd(){
        return hostIDsToAdd;
    }
    protected Set<Long> getGroupIDsToAdd(){
        return groupIDsToAdd;
    }
    protected Set<Long> getHostIDsToRemove(){
        return hostIDsToRemove;
    }
    protected Set<Long> getGroupIDsToRemove(){
        return groupIDsToRemove; 
    }
    
    protected void setConfigChanges(ArrayList<String> configChanges){
        this.configChanges = configChanges;
    }
    public List<String> getConfigChanges(){
        return configChanges;
    }
    
    
    /**
     * No schedulers are stopped by this handler.
     */
    @Override
    public void stopSchedulers(){
        
    }
    
    /**
     * Every added host, given directly or through an added group, that already has a config is
     * recorded under that old config. For an existing config, the removed hosts go under this
     * config's ID and the caches are updated, so this config's sets already match the new
     * selection when the Container calls at the end run.
     */
    @Override
     public Map<Long , Set<Long>> getHostsToChange(){
        Set<Long> allHostIdsAdded = new HashSet<>(this.hostIDsToAdd);
        for(Long groupID : this.groupIDsToAdd){
                allHostIdsAdded.addAll(DeviceGroupUtil.getHostIDsInAGroup(groupID));
        }
        // Hosts with no current config are not recorded here, but they are still passed to
        // resetHostIDConfig.
        for(Long hostID : allHostIdsAdded){
            Long oldConfigID = Container.getConfigIDForHost(hostID, false);
            if (oldConfigID != null){
                ArchiveUtil.checkAndAddToMap(hostsToChange , hostID, oldConfigID);
            }
        }

        if(existingConfig){
            Set<Long> allHostIdsRemoved = new HashSet<>(this.hostIDsToRemove);
            for(Long groupID : this.groupIDsToRemove){
                allHostIdsRemoved.addAll(DeviceGroupUtil.getHostIDsInAGroup(groupID));
            }
            // put replaces any entry for this configID that the loop above added.
            hostsToChange.put(this.configID, allHostIdsRemoved);
            // removed hosts get their config reset together with the added ones
            allHostIdsAdded.addAll(allHostIdsRemoved);
            updateDeviceCaches();
        }
        if(!existingConfig){
            Container.resetBuffersAndSchedulers(this.configID);
        }
        Container.getDefaultConfig().populateHostIDs();
        Container.setArchivingDisabledDevices();
        Container.resetHostIDConfig(allHostIdsAdded);
        return hostsToChange;
    }

    public boolean isDisableReq(){
        return this.disableArchivingReq;
    }
}
