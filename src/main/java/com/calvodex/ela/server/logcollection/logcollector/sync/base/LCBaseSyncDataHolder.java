/*
 * Holds the collector, operation and category shared by every sync record, plus a factory that
 * turns an LCModifiedData into the holder subclass for its category. Each case copies the common
 * fields and the id that identifies the changed item: device id, format id, add-on id stored as
 * security id, port id or log format id. A category with no case yields null. Handlers such as
 * LCAppSyncHandler cast the result to the subclass they expect.
 */
package com.calvodex.ela.server.logcollection.logcollector.sync.base;

import com.calvodex.ela.server.logcollection.logcollector.sync.addon.LCAddonSyncDataHolder;
import com.calvodex.ela.server.logcollection.logcollector.sync.app.LCAppSyncDataHolder;
import com.calvodex.ela.server.logcollection.logcollector.sync.device.LCDeviceSyncDataHolder;
import com.calvodex.ela.server.logcollection.logcollector.sync.filter.LCFilterSyncDataHolder;
import com.calvodex.ela.server.logcollection.logcollector.sync.fim.LCFIMSyncDataHolder;
import com.calvodex.ela.server.logcollection.logcollector.sync.logformat.LogFormatSyncDataHolder;
import com.calvodex.ela.server.logcollection.logcollector.sync.port.LCPortSyncDataHolder;
import com.calvodex.ela.server.logcollection.logcollector.sync.remoteaddondevice.LCRemoteAddonDeviceSyncDataHolder;
import com.calvodex.ela.server.logcollection.logcollector.sync.remoteappdevice.LCRemoteAppDeviceSyncDataHolder;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedData;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedOperation;

public class LCBaseSyncDataHolder {

	/**
	 * Protected so that subclasses and handlers in this package can read them; each stays null
	 * until its setter runs.
	 */
	protected Long collectorId = null;
	protected LCModifiedOperation operation = null;
	protected LCModifiedCategory category = null;

	public Long getCollectorId() {
		return collectorId;
	}

	public void setCollectorId(Long collectorId) {
		this.collectorId = collectorId;
	}

	public LCModifiedOperation getOperation() {
		return operation;
	}

	public void setOperation(LCModifiedOperation operation) {
		this.operation = operation;
	}

	public LCModifiedCategory getCategory() {
		return category;
	}

	public void setCategory(LCModifiedCategory category) {
		this.category = category;
	}

	/**
	 * Picks the subclass from the category and copies only the fields that subclass uses; a null
	 * category makes the enum switch throw NullPointerException.
	 */
	public static LCBaseSyncDataHolder getSyncDataHolder(LCModifiedData data) {

		switch (data.getCategory()) {

			case FIM:

				// FIM changes are tracked per device, so only the device id is copied beyond the
				// common fields.
				LCFIMSyncDataHolder lcfimSyncDataHolder = new LCFIMSyncDataHolder();
				lcfimSyncDataHolder.setDeviceId(data.getDeviceId());
				lcfimSyncDataHolder.setCategory(data.getCategory());
				lcfimSyncDataHolder.setOperation(data.getOperation());
				lcfimSyncDataHolder.setCollectorId(data.getCollectorId());

				return lcfimSyncDataHolder;

			case DEVICE:

				LCDeviceSyncDataHolder deviceSyncDataHolder = new LCDeviceSyncDataHolder();
				deviceSyncDataHolder.setDeviceId(data.getDeviceId());
				deviceSyncDataHolder.setCategory(data.getCategory());
				deviceSyncDataHolder.setOperation(data.getOperation());
				deviceSyncDataHolder.setCollectorId(data.getCollectorId());

				return deviceSyncDataHolder;

			case APPLICATION:

				// Application records also carry the format id, which LCAppSyncHandler uses to
				// match and delete rows for a single format.
				LCAppSyncDataHolder appSyncDataHolder = new LCAppSyncDataHolder();
				appSyncDataHolder.setDeviceId(data.getDeviceId());
				appSyncDataHolder.setFormatId(data.getFormatId());
				appSyncDataHolder.setCategory(data.getCategory());
				appSyncDataHolder.setOperation(data.getOperation());
				appSyncDataHolder.setCollectorId(data.getCollectorId());

				return appSyncDataHolder;

			case FILTER:

				LCFilterSyncDataHolder filterSyncDataHolder = new LCFilterSyncDataHolder();

				filterSyncDataHolder.setDeviceId(data.getDeviceId());
				filterSyncDataHolder.setCategory(data.getCategory());
				filterSyncDataHolder.setOperation(data.getOperation());
				filterSyncDataHolder.setCollectorId(data.getCollectorId());

				return filterSyncDataHolder;

			case ADDON:

				LCAddonSyncDataHolder addonSyncDataHolder = new LCAddonSyncDataHolder();

				addonSyncDataHolder.setDeviceId(data.getDeviceId());
				addonSyncDataHolder.setCategory(data.getCategory());
				addonSyncDataHolder.setOperation(data.getOperation());
				addonSyncDataHolder.setCollectorId(data.getCollectorId());
				// The add-on id is stored in the security id field.
				addonSyncDataHolder.setSecurityId(data.getAddOnId());

				return addonSyncDataHolder;

			case SYSLOG_PORTS:

				// Port changes have no device id; the port id alone identifies the change.
				LCPortSyncDataHolder portSyncDataHolder = new LCPortSyncDataHolder();

				portSyncDataHolder.setCategory(data.getCategory());
				portSyncDataHolder.setOperation(data.getOperation());
				portSyncDataHolder.setCollectorId(data.getCollectorId());
				portSyncDataHolder.setPortId(data.getPortId());

				return portSyncDataHolder;
			case REMOTE_ADDON_DEVICE:

				LCRemoteAddonDeviceSyncDataHolder remoteAddonDeviceSyncDataHolder = new LCRemoteAddonDeviceSyncDataHolder();

				remoteAddonDeviceSyncDataHolder.setCategory(data.getCategory());
				remoteAddonDeviceSyncDataHolder.setOperation(data.getOperation());
				remoteAddonDeviceSyncDataHolder.setCollectorId(data.getCollectorId());
				remoteAddonDeviceSyncDataHolder.setDeviceId(data.getDeviceId());
				// A remote add-on device keeps both the device and the add-on id, again stored as
				// the security id.
				remoteAddonDeviceSyncDataHolder.setSecurityId(data.getAddOnId());

				return remoteAddonDeviceSyncDataHolder;

			case REMOTE_APP_DEVICE:

				LCRemoteAppDeviceSyncDataHolder remoteAppDeviceSyncDataHolder = new LCRemoteAppDeviceSyncDataHolder();

				remoteAppDeviceSyncDataHolder.setCategory(data.getCategory());
				remoteAppDeviceSyncDataHolder.setOperation(data.getOperation());
				remoteAppDeviceSyncDataHolder.setCollectorId(data.getCollectorId());
				remoteAppDeviceSyncDataHolder.setDeviceId(data.getDeviceId());
				// The format id is passed through setFormatIdId for remote application devices.
				remoteAppDeviceSyncDataHolder.setFormatIdId(data.getFormatId());

				return remoteAppDeviceSyncDataHolder;

			case LOG_FORMAT:

				// Log format changes carry no device id; the format id from the data becomes the
				// log format id.
				LogFormatSyncDataHolder logTypeSyncHOlder = new LogFormatSyncDataHolder();

				logTypeSyncHOlder.setCategory(data.getCategory());
				logTypeSyncHOlder.setOperation(data.getOperation());
				logTypeSyncHOlder.setCollectorId(data.getCollectorId());
				logTypeSyncHOlder.setLogFormatId(data.getFormatId());

				return logTypeSyncHOlder;

		}

		// Reached only for categories without a case above, so callers must handle a null holder.
		return null;

	}

}
