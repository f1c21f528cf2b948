package com.calvodex.itsf.common.discovery;

import com.calvodex.itsf.common.callback.CallBackArguments;
import com.calvodex.itsf.common.callback.CommonCallBack;
import com.calvodex.itsf.common.discovery.windows.WindowsAttributes;
import com.calvodex.itsf.common.discovery.windows.ldap.BasicLdapQuery;
import com.calvodex.itsf.common.executors.processor.QueueProcessor;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Everything one discovery run needs: what to discover (domain or workgroup, LDAP query,
 * criteria), where the results go (table, attributes and their column order, listener, file
 * dump and bulk upload), the callback to call at the end, and the lock on which a caller waits
 * until the run's pre-activity is done.
 */
public class DiscoveryParameters {

	/**
	 * 1 domain, 2 workgroup; other types are set by their callers.
	 */
	private int discoveryType = 1;
	private String domainName = null;
	private Long domainID = null;
	private String workGroupName = null;
	private Long workGroupID = null;
	private Long deviceID = null;
	private int discoveryUniqueOption = 0;
	private boolean flushOldData = false;
	private String tableName = null;
	private String uniqueCriteriaColumnName = null;
	private Long uniqueCriteriavalue = null;
	private BasicLdapQuery ldapQuery = null;
	private ArrayList<WindowsAttributes> attributeDetails = new ArrayList<WindowsAttributes>();
	private Object listner = null;
	private boolean configureDefaultFileDump = true;
	private BufferedReader uploadedFileReader = null;
	private CommonCallBack callBackInstance = null;
	private CallBackArguments callBackArgs = null;
	private CommonCallBack fileProcessor = null;
	private QueueProcessor<String> dependentDBProcessor = null;
	private DiscoveryStatusHolder statusHolder = null;

	private final ReentrantLock processLock = new ReentrantLock();
	private final Condition processWaitCondn = processLock.newCondition();
	private volatile boolean preActivityCompleted = false;

	public int getDiscoveryType() {
		return discoveryType;
	}

	public void setDiscoveryType(int discoveryType) {
		this.discoveryType = discoveryType;
	}

	/**
	 * For workgroup runs this holds the workgroup name.
	 */
	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public Long getDomainID() {
		return domainID;
	}

	public void setDomainID(Long domainID) {
		this.domainID = domainID;
	}

	public String getWorkGroupName() {
		return workGroupName;
	}

	public void setWorkGroupName(String workGroupName) {
		this.workGroupName = workGroupName;
	}

	public Long getWorkGroupID() {
		return workGroupID;
	}

	public void setWorkGroupID(Long workGroupID) {
		this.workGroupID = workGroupID;
	}

	public void setDeviceID(Long deviceID) {
		this.deviceID = deviceID;
	}

	/**
	 * The object criteria of the run (for example 3 all computers, 101 users); runs for the same
	 * domain with the same option do not overlap.
	 */
	public int getDiscoveryUniqueOption() {
		return discoveryUniqueOption;
	}

	public void setDiscoveryUniqueOption(int discoveryUniqueOption) {
		this.discoveryUniqueOption = discoveryUniqueOption;
	}

	/**
	 * Whether the rows stored by an earlier run are deleted before this run stores its own.
	 */
	public boolean flushOldData() {
		return flushOldData;
	}

	public void setflushOldData(boolean flushOldData) {
		this.flushOldData = flushOldData;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * Column that identifies this run's old rows; null means DOMAIN_ID.
	 */
	public String getUniqueCriteriaColumnName() {
		return uniqueCriteriaColumnName;
	}

	public void setUniqueCriteriaColumnName(String uniqueCriteriaColumnName) {
		this.uniqueCriteriaColumnName = uniqueCriteriaColumnName;
	}

	public Long getUniqueCriteriavalue() {
		return uniqueCriteriavalue;
	}

	public void setUniqueCriteriavalue(Long uniqueCriteriavalue) {
		this.uniqueCriteriavalue = uniqueCriteriavalue;
	}

	public BasicLdapQuery getLdapQuery() {
		return ldapQuery;
	}

	public void setLdapQuery(BasicLdapQuery ldapQuery) {
		this.ldapQuery = ldapQuery;
	}

	/**
	 * The attributes read for each object, in the order of the stored columns.
	 */
	public ArrayList<WindowsAttributes> getAttriubuteDetails() {
		return attributeDetails;
	}

	public void setAttributeDetails(ArrayList<WindowsAttributes> attributeDetails) {
		this.attributeDetails = attributeDetails;
	}

	/**
	 * Names of the directory attributes to read; derived values that have no attribute name are
	 * left out.
	 */
	public ArrayList<String> getAttriubuteList() {
		ArrayList<String> names = new ArrayList<String>();
		for (WindowsAttributes attribute : attributeDetails) {
			String name = attribute.getAttributeName();
			if (name != null && !names.contains(name)) {
				names.add(name);
			}
		}
		return names;
	}

	/**
	 * Comma separated column names, in the order the fields of each row are written.
	 */
	public String getColumnOrder() {
		StringBuilder order = new StringBuilder();
		for (WindowsAttributes attribute : attributeDetails) {
			if (order.length() > 0) {
				order.append(',');
			}
			order.append(attribute.getColumnName());
		}
		return order.toString();
	}

	/**
	 * The object that receives the discovered objects; its type depends on the discovery.
	 */
	public Object getListner() {
		return listner;
	}

	public void setListner(Object listner) {
		this.listner = listner;
	}

	/**
	 * When true, the discovered rows are written to a temporary file that is loaded into the
	 * table; the caller then supplies no listener of its own.
	 */
	public boolean isConfigureDefaultFileDump() {
		return configureDefaultFileDump;
	}

	public void setConfigureDefaultFileDump(boolean configureDefaultFileDump) {
		this.configureDefaultFileDump = configureDefaultFileDump;
	}

	public BufferedReader getUploadedFileReader() {
		return uploadedFileReader;
	}

	public void setUploadedFileReader(BufferedReader uploadedFileReader) {
		this.uploadedFileReader = uploadedFileReader;
	}

	public CommonCallBack getCallBackInstance() {
		return callBackInstance;
	}

	public void setCallBackInstance(CommonCallBack callBackInstance) {
		this.callBackInstance = callBackInstance;
	}

	public CallBackArguments getCallBackArgs() {
		return callBackArgs;
	}

	public void setCallBackArgs(CallBackArguments callBackArgs) {
		this.callBackArgs = callBackArgs;
	}

	/**
	 * Called with each finished dump file.
	 */
	public CommonCallBack getFileProcessor() {
		return fileProcessor;
	}

	public void setFileProcessor(CommonCallBack fileProcessor) {
		this.fileProcessor = fileProcessor;
	}

	/**
	 * Loads the dump files into the table; the run waits for it before it ends.
	 */
	public QueueProcessor<String> getDependentDBProcessor() {
		return dependentDBProcessor;
	}

	public void setDependentDBProcessor(QueueProcessor<String> dependentDBProcessor) {
		this.dependentDBProcessor = dependentDBProcessor;
	}

	/**
	 * A fresh in-progress status for this run's domain, workgroup or device, its discovery type
	 * and object criteria.
	 */
	public void initDiscoveryStatusHolder() {
		DiscoveryStatusHolder holder = new DiscoveryStatusHolder();
		holder.setDomainID(domainID);
		holder.setWorkgroupID(workGroupID);
		holder.setDeviceID(deviceID);
		holder.setDiscoveryType(discoveryType);
		holder.setDiscoveryCategory(discoveryUniqueOption);
		holder.setInProgress(true);
		statusHolder = holder;
	}

	/**
	 * Null until initDiscoveryStatusHolder is called.
	 */
	public DiscoveryStatusHolder getStatusHolder() {
		return statusHolder;
	}

	public ReentrantLock getProcessLock() {
		return processLock;
	}

	/**
	 * Signalled, under the process lock, once the pre-activity is done.
	 */
	public Condition getProcessWaitCondn() {
		return processWaitCondn;
	}

	public boolean isPreActivityCompleted() {
		return preActivityCompleted;
	}

	public void setPreActivityCompleted(boolean preActivityCompleted) {
		this.preActivityCompleted = preActivityCompleted;
	}

	@Override
	public String toString() {
		return "DiscoveryParameters[type=" + discoveryType + ", domain=" + domainName + ", domainID=" + domainID //No I18N
				+ ", workgroup=" + workGroupName + ", workgroupID=" + workGroupID + ", deviceID=" + deviceID //No I18N
				+ ", option=" + discoveryUniqueOption + ", table=" + tableName + "]"; //No I18N
	}
}
