/*
 * Queues incoming events either for immediate processing or as dumped temp files, and hands the
 * file paths to subclasses through pollDataList. A folder scan fills the path queue in batches of
 * at most MAX_FILE_TO_READ and marks the backlog as done once a scan finds fewer. New events
 * bypass the files only when no backlog remains and the executor has spare capacity. Otherwise
 * they are written to disk first, keeping their order behind the older files. One lock guards the
 * queue and the backlog flag, and initializeThreadPool must run before events arrive.
 */
package com.calvodex.dsp.framework.component.eventcollection;

import com.calvodex.dsp.framework.component.dumptorepository.DumpFileToRepository;
import com.calvodex.dsp.framework.objects.threadpool.DSPThreadPoolExecutor;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class EventCollector {
	public static final int THREAD_POOL_SIZE = 10;
	private static final Logger LOGGER = Logger.getLogger(EventCollector.class.getName());
	/**
	 * Caps how many paths one scan adds, bounding memory for a large backlog.
	 */
	private static final int MAX_FILE_TO_READ = 10000;
	protected static final Object INCOMING_COUNTER_LOCK = new Object();
	/**
	 * Static, so the count and its log line cover events across all collectors.
	 */
	protected static Long incomingCounter = 0L;
	private final Queue<String> dataList = new LinkedList<String>();
	private DSPThreadPoolExecutor executor = null;
	private FileWriterObject fileWriteObject = null;
	protected File tmpFolder = null;
	/**
	 * True once a scan has seen fewer than MAX_FILE_TO_READ matching files, meaning the backlog
	 * folder is fully queued.
	 */
	private Boolean isAllEvnetTempProcessed = Boolean.FALSE;
	private final Object lock = new Object();
	private String name = null;
	private int poolSize = THREAD_POOL_SIZE;
	protected EventCollector(String tmpFolderPath, String file_WriterName, String file_WriterTmpFolder,
			DumpFileToRepository dumpToRepository, int maxRecordPerFile) throws Exception {
		this.name = file_WriterName;
		tmpFolder = new File(tmpFolderPath);
		fileWriteObject = new FileWriterObject(file_WriterName, file_WriterTmpFolder, dumpToRepository, maxRecordPerFile);
		// Queues files left from earlier runs before any new event can arrive.
		readTmpFileList();
	}

	/**
	 * Until this runs, executor is null, so addEventsInQueue fails with an exception that is only
	 * logged.
	 */
	protected void initializeThreadPool(String name, Object lockObject, Thread monitorThread, int poolSize) {
		executor = DSPThreadPoolExecutor.getInstance(name, lockObject, Boolean.FALSE, monitorThread);
		executor.setMaximumCoreSize(poolSize);
		this.poolSize = poolSize;
		executor.startExecutor();
	}
	protected void readTmpFileList() {
		synchronized (lock) {
			try {
				// Scans while the backlog is unfinished, or when the queue is empty so that stray
				// files are picked up.
				if (!isAllEvnetTempProcessed || dataList.isEmpty()) {
					LOGGER.log(Level.INFO, "Going to read Event temp file for -" + name);
					if (!tmpFolder.exists()) {
						tmpFolder.mkdirs();
					}
					int fileCount = 0;
					try (DirectoryStream<Path> stream = Files.newDirectoryStream(tmpFolder.toPath())){
						for (Path path : stream) {
							String tmpFile = path.toAbsolutePath().toString();
							//Temp files ends with .txt and Endpoint used the _Old while recovery
							if (tmpFile.endsWith(".txt") || (name.equals("EndpointFileWriter") && tmpFile.endsWith("_Old"))) {
								dataList.add(tmpFile);
								++fileCount;
							}
							if(fileCount == MAX_FILE_TO_READ) {
								break;
							}
						}
					}
					LOGGER.log(Level.INFO, "Readed -" + fileCount + " Event temp file for -" + name);
					// A scan that hits the cap, say 10000 files, leaves the flag false so
					// pollDataList rescans later; a scan finding 3 files sets it true.
					if(fileCount < MAX_FILE_TO_READ){
						isAllEvnetTempProcessed = Boolean.TRUE;
					}
				}
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Error while reading event temp file for -" + name, ex);
			}
		}
	}

	/**
	 * THis method is used to dump the event during high load and make processor
	 * to read from temp file if all the tmp file is dumped.
	 *
	 * @param object
	 */
	public void addEventsInQueue(HashMap object) {
		try {
			Boolean dumpEvent = Boolean.TRUE;
			synchronized (lock) {
				// Direct processing is allowed only with no backlog and no queued files, so a new
				// event never runs ahead of older dumped ones.
				if (isAllEvnetTempProcessed && executor.getActiveCount() < executor.getParallelExecutionCount()
						&& dataList.isEmpty()) {
					processEvent(object);
					dumpEvent = Boolean.FALSE;
				}
			}
			if (dumpEvent) {
				String fileName = dumpEventToFile(object);//It would take more time to dump into file hence this line carefully outside lock
				synchronized (lock) {
					// While the backlog is unfinished the new file is not queued, because a later
					// scan finds it by its ".txt" suffix.
					if (isAllEvnetTempProcessed && fileName != null) {
						dataList.add(fileName);
					}
				}
			}
			synchronized(INCOMING_COUNTER_LOCK){
				incomingCounter++;
				// Logs a running total every 10000 events, for example at 10000, 20000 and so on.
				if(incomingCounter%10000 == 0){
					LOGGER.log(Level.INFO,"Incoming HTTP Counter "+incomingCounter+" Time "+System.currentTimeMillis()); 
				}
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error while dumping event for -" + name, ex);
		}
	}

	public abstract void processEvent(HashMap data);

	public String dumpEventToFile(HashMap object) {
		return DumpRequestToFile.WriteToFile(object, tmpFolder);
	}
	public final String pollDataList() {
		synchronized (lock) {
			if (dataList.size() > 0) {
				return dataList.poll();
			} else if(!isAllEvnetTempProcessed){
				readTmpFileList();
				return dataList.poll();
			} else{
				return null;
			}
		}
	}
	public int getPoolSize(){
		return this.poolSize;
	}
	public int getActiveThreadCount() {
		return executor.getActiveCount();
	}
	/**
	 * Compares active threads against the size given to initializeThreadPool, or THREAD_POOL_SIZE
	 * if that was never called.
	 */
	public Boolean canExecuteTask(){
		return getActiveThreadCount() < getPoolSize();
	}
	public void executeTask(Runnable processTask) {
		executor.execute(processTask);
	}

	public FileWriterObject getFileWriterObject() {
		return fileWriteObject;
	}

	public String getName() {
		return this.name;
	}
	protected int getDataListSize(){
		return this.dataList.size();
	}
	protected boolean isDataListEmpty(){
		return this.dataList.isEmpty();
	}
	protected int getExecutorActiveCount(){
		return this.executor.getActiveCount();
	}
}
