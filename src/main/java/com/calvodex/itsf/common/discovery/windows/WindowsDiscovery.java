/*
 * Runs a Windows domain discovery whose collection work is delegated to the discovery
 * implementation from ImplProvider, which is passed this object. Public preActivity, postActivity
 * and callBackCheck wrappers expose the protected steps. The pre-activity step wires the callback
 * and then either sets up a queued temp-file writer with a default listener or requires a
 * caller-supplied listener. It clears old rows when asked and always releases the thread waiting
 * on the parameters' lock and condition. The post-activity step finalizes the writer and blocks
 * until the dependent database processor has drained.
 */
package com.calvodex.itsf.common.discovery.windows;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.itsf.common.callback.CallBackArguments;
import com.calvodex.itsf.common.database.DataBaseSpecificActions;
import com.calvodex.itsf.common.database.DatabaseBulkUploadHandler;
import com.calvodex.itsf.common.database.handlers.DataBaseHandlerFactory;
import com.calvodex.itsf.common.discovery.BaseDiscoveryImpl;
import com.calvodex.itsf.common.discovery.DiscoveryParameters;
import com.calvodex.itsf.common.executors.processor.QueueProcessor;
import com.calvodex.itsf.common.io.file.writer.FileIOHandler;
import com.calvodex.itsf.common.io.file.writer.QueueProcessorParams;
import com.calvodex.itsf.common.io.file.writer.TempFileWriter;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.discovery.DiscoverySequenceExecutor;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

public class WindowsDiscovery extends BaseDiscoveryImpl  {

	/**
	 * Set only when the default file dump is configured, and finalized in startPostActivity only
	 * when set.
	 */
	private TempFileWriter 				writer 							= null;


	private static final Logger LOGGER = Logger.getLogger(WindowsDiscovery.class.getName());
	
	
	



	/**
	 * The inherited parameters are already set by super, so validation can read them. A missing
	 * domain name fails construction, with the parameters' text as the message.
	 */
	public WindowsDiscovery(DiscoveryParameters param)
			throws IllegalArgumentException {
		super(param);
		if(!justifyParameters()) {
			throw new IllegalArgumentException(param.toString());
		}
		
	}

	@Override
	public void startDiscovery() throws Exception {
		long time = System.currentTimeMillis();
		ImplProvider.getDiscoveryImpl().startWindowsDiscoveryImpl(parameters,this);
		LOGGER.info("Time taken for Windows Device Discovery : "+(System.currentTimeMillis()-time));
	}

	@Override
	protected void startPreActivity()  throws IOException, IllegalArgumentException, IllegalAccessException, InterruptedException, DataAccessException{
		try {
			CallBackArguments callBackArguments = new CallBackArguments();
			callBackArguments.put("windowsdiscoverytype", 4);
			parameters.setCallBackArgs(callBackArguments);
			parameters.setCallBackInstance(new DiscoverySequenceExecutor());
			// With a default dump, a writer is created for a file named after the domain, and a
			// listener is built around it unless one is already supplied. Without a default dump,
			// the caller must supply the listener.
			if(parameters.isConfigureDefaultFileDump()) {
				// Dots become underscores, so domain "ad.corp.local" gives "ad_corp_local.txt"
				// under TEMPFILE_PATH.
				String tempFile = createTempFile(parameters.getDomainName().replace(".","_"));
				DataBaseSpecificActions defaulltValue = DataBaseHandlerFactory.getInstance().getDataBaseHandler();
				writer = createQueuedWriter(tempFile,1,defaulltValue);
				if(parameters.getListner() == null) {
					parameters.setListner(ImplProvider.getDiscoveryImpl().createListener(writer,defaulltValue,parameters.getAttriubuteDetails()));
				}
			}else {
				if(parameters.getListner() == null) {
					throw new IllegalArgumentException("Listner cannot be null");
				}
			}
			startDependentActivity();
		}finally{
			signalDiscoveryMainThread();
		}

	}
	
	@Override
	protected void startDependentActivity() throws DataAccessException {
		if(parameters.flushOldData()) {
			LOGGER.info("Delete BaseTable Old entries called for domain : "+parameters.getDomainName());
			// Without a configured column, old rows are matched on DOMAIN_ID against the
			// configured unique value.
			String uniqueColumnName = parameters.getUniqueCriteriaColumnName();
			if(uniqueColumnName == null) {
				uniqueColumnName = "DOMAIN_ID";
			}
			DatabaseBulkUploadHandler.clearOldComputerEntries(parameters.getTableName(),uniqueColumnName,parameters.getUniqueCriteriavalue());
		}else {
			LOGGER.info("Process started withOut deleting Old entries for DOmain : "+parameters.getDomainName());
		}
	}

	
	public void signalDiscoveryMainThread() {
		// The flag is set and the signal sent under the same lock, so a waiter that checks the
		// flag under that lock either sees it set or receives the signal.
		parameters.getProcessLock().lock();
		try{
			LOGGER.info("Start DependentActivity wait check");
			parameters.setPreActivityCompleted(true);
			parameters.getProcessWaitCondn().signalAll();
			LOGGER.info("Start DependentActivity signal sent from windows discovery");
		}finally{
			parameters.getProcessLock().unlock();
		}
	}




	@Override
	protected void startPostActivity() throws InterruptedException {
		// The writer is finalized before the wait, so nothing more is written while the dependent
		// processor drains. That processor is told to stop once its queue is empty and is then
		// awaited.
		if(writer != null) {
			writer.finalizeWriter();
		}
		long time = System.currentTimeMillis();
		waitFordependentProcessorToComplete();
		LOGGER.info("Time taken for DependentProcessToComplete (DataBase Dump):"+(System.currentTimeMillis()-time));
	}
		
	private void waitFordependentProcessorToComplete() throws InterruptedException {
		QueueProcessor<String> dependentDBuploader = parameters.getDependentDBProcessor();
		if(dependentDBuploader != null) {
			dependentDBuploader.stopIfQueueIsEmpty();
			dependentDBuploader.waitForCompletion();
		}
	}


	/**
	 * Encoding and the rotation size limit come from the database handler, and the file processor
	 * callback comes from the parameters.
	 */
	public TempFileWriter createQueuedWriter(String fileName,int maxProcessor,DataBaseSpecificActions defaulltValue) throws IllegalArgumentException, IllegalAccessException, IOException, InterruptedException {
		QueueProcessorParams params = new QueueProcessorParams();
		params.setFileEncoding(defaulltValue.getFileEncoding());
		params.setFileProcessorCallBack(parameters.getFileProcessor());
		params.setFilerotationNeeded(true);
		params.setFileOverHeadLimit(defaulltValue.getBulkUploadLimit());
		return FileIOHandler.createFileWriter(fileName, params);
	}

	/**
	 * Only makes sure the directory exists and returns the path; no file is created here.
	 */
	private  static String createTempFile(String domainName) throws IOException {
		File dir = new File(TEMPFILE_PATH);
		if(!dir.exists()) {
			dir.mkdirs();
		}
		String fileName = new StringBuffer(TEMPFILE_PATH).append(domainName).append(".txt").toString();
		return fileName;
	}
	
	

	@Override
	public boolean isCompleted() {
		// Reports false until a listener exists, then defers to the discovery implementation.
		if(parameters.getListner() != null) {
			return ImplProvider.getDiscoveryImpl().isCompleted(parameters.getListner());
		}
		return false;
	}



	@Override
	public boolean justifyParameters() {
		// Only a null domain name fails validation.
		boolean result = Boolean.TRUE;
		if(parameters.getDomainName() == null){
			result = Boolean.FALSE;
		}
		return result;
	}


	public void preActivity() throws Exception {
		startPreActivity();
	}

	public void postActivity() throws Exception {
		startPostActivity();
	}

	public void callBackCheck() throws Exception {
		super.checkCallBack();
	}
	
}
