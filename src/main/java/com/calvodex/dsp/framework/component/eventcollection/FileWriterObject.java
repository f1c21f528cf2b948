/*
 * Buffers database rows per table in memory and writes each table's batch to a tab-delimited CSV
 * file under a module-specific temp folder, then hands the file name and row count to a
 * DumpFileToRepository. Rows come in through addRows, which flushes a table as soon as its queue
 * passes the per-file limit, or through forcedProcess, which flushes at once and returns the file
 * name. The object is also a thread, started by its constructor, that every five seconds flushes
 * whatever is still queued for every table. Both paths go through processRows, dumpRows and
 * writeData. All callers share the filePropTable map, and queues are taken out of it under its
 * lock before being written.
 */
package com.calvodex.dsp.framework.component.eventcollection;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.csvreader.CsvWriter;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.dsp.framework.component.dumptorepository.DumpFileToRepository;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileWriterObject extends Thread {

    protected static Logger logger = Logger.getLogger(FileWriterObject.class.getName());
    /**
     * Pending rows keyed by table name; a queue is removed from the map before it is written, so
     * later rows for that table start a fresh queue.
     */
    protected final ConcurrentHashMap<String, ConcurrentLinkedQueue<Row>> filePropTable = new ConcurrentHashMap<String, ConcurrentLinkedQueue<Row>>();
    protected boolean shutDown = false;
    protected Hashtable<String, Boolean> tableRunningStatus = new Hashtable<String, Boolean>();
    protected String tmpFolder = System.getProperty("server.home") + File.separator + "TmpauditTemp" + File.separator;
    /**
     * Shared by every instance and wrapped in writeData so file names taken in the same
     * millisecond still differ.
     */
    protected static int countIncrementor = 0;
    protected DumpFileToRepository dumpToRepository = null;
    /**
     * Per-file row limit; addRows flushes a table when its queue holds more than this, so a file
     * from that path holds count + 1 rows (1001 by default).
     */
    private int count = 1000;
    
    public FileWriterObject(String name, String tempFolderName, DumpFileToRepository dumpToRepository, Integer maxRecordsPerFile) throws Exception {
        super.setName(name);
        this.dumpToRepository = dumpToRepository;
        // Both paths are made canonical so that ".." segments are resolved before the prefix
        // check; a tempFolderName such as "../other" resolves outside Tmp and makes the
        // constructor throw.
        String tempFolder = new File(System.getProperty("server.home") + File.separator + "Tmp").getCanonicalPath();
        String moduleFolderName = new File(tempFolder + File.separator + tempFolderName).getCanonicalPath();
        if (moduleFolderName.startsWith(tempFolder)) {
            this.tmpFolder = moduleFolderName;
            if (maxRecordsPerFile != null && maxRecordsPerFile > 0 ) {
                this.count = maxRecordsPerFile;
            }
        }
        else {
            throw new Exception("Given temp folder path is invalid -" + moduleFolderName);
        }
        // The thread starts only after every field is set, since run begins flushing tmpFolder at
        // once.
        this.start();
    }

    /**
     * The method must hold this object's monitor for wait to be legal; it returns after t
     * milliseconds or earlier if something notifies this object.
     */
    public synchronized void waitForUpdate(long t) {
        try {
            super.wait(t);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setShutDown(boolean shutDown) {
        this.shutDown = shutDown;
    }

    public boolean isShutDown() {
        return this.shutDown;
    }

    public void addRows(ArrayList<Row> rowList) {
        try {
            for (Object object : rowList) {
                Row eventRow = (Row) object;
                String tableName = eventRow.getTableName();
                ConcurrentLinkedQueue<Row> rowQueueToBeProcessed = null;
                // The check, add and size test run as one step under the lock, so two callers
                // can't both create a queue for a table or both take the same full queue.
                synchronized (this.filePropTable) {
                    if (this.filePropTable.get(tableName) == null) {
                        this.filePropTable.put(tableName, new ConcurrentLinkedQueue<Row>());
                    }
                    ConcurrentLinkedQueue<Row> rowQueue = this.filePropTable.get(tableName);
                    rowQueue.add(eventRow);
                    if (rowQueue.size() > count) {
                        rowQueueToBeProcessed = rowQueue;
                        this.filePropTable.remove(tableName);
                    }
                }
                // The file is written outside the lock so other callers can keep queuing rows
                // while this batch goes to disk.
                if (rowQueueToBeProcessed != null) {
                    processRows(tableName, rowQueueToBeProcessed);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any rows already pending for the table are flushed with these, in one file, whose name is
     * returned, or null on empty input or failure.
     */
    public String forcedProcess(ArrayList<Row> rowList) {
        String fileName = null;
        String tableName = null;
        try {
            if (rowList != null && !rowList.isEmpty()) {
                ConcurrentLinkedQueue<Row> rowQueueToBeProcessed;
                synchronized (this.filePropTable) {
                    for (Row eventRow : rowList) {
                        // Only the first row's table name is used, so every row in the list is
                        // queued and written under that table.
                        if (tableName == null) {
                            tableName = eventRow.getTableName();
                        }
                        if (this.filePropTable.get(tableName) == null) {
                            this.filePropTable.put(tableName, new ConcurrentLinkedQueue<Row>());
                        }
                        ConcurrentLinkedQueue<Row> rowQueue = this.filePropTable.get(tableName);
                        rowQueue.add(eventRow);
                    }
                    rowQueueToBeProcessed = this.filePropTable.remove(tableName);
                }
                if (rowQueueToBeProcessed != null) {
                    fileName = processRows(tableName, rowQueueToBeProcessed);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return fileName;
    }

    public String writeData(String tableName, Collection list) {
        return writeData(tableName, list, false);
    }

    public String writeData(String tableName, Collection list, Boolean isEncoding) {

        String fileName = null;

        try {
            int size = list.size();
            CsvWriter csvWriter = null;
            String dirName = this.tmpFolder;
            File dir = new File(dirName);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The counter wraps after 99999 back to 0; for example "EVENTS_1700000000000s42.csv"
            // is the 42nd name since the last wrap.
            countIncrementor = (++countIncrementor) % 100000;
            fileName = tableName + "_" + System.currentTimeMillis() + "s" + countIncrementor + ".csv";
            
            // The canonical file location must stay inside tmpFolder; a table name containing path
            // segments that lead elsewhere makes this call throw and return the name without
            // writing anything.
            String fileLocation = new File(dirName+File.separator+fileName).getCanonicalPath();
            if(!fileLocation.startsWith(this.tmpFolder)) {
                throw new Exception("Given file path is from the outside of the scope -"+fileLocation);
            }
            
            char delimiter = '\t';

            // No writer or file is opened for an empty collection, though the file name is still
            // passed on to the repository below.
            if (size > 0) 
            {
                if(isEncoding)
                {
                    csvWriter = new CsvWriter(new OutputStreamWriter(new FileOutputStream(fileLocation, false),"UTF-8"), delimiter);
                }
                else
                {
                    csvWriter = new CsvWriter(new OutputStreamWriter(new FileOutputStream(fileLocation, false)), delimiter);
                }
            }

            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
            ArrayList columns = (ArrayList) tableDefinition.getColumnNames();
            logger.log(Level.INFO, "{0} Rows inserted into table {1}", new Object[]{size, tableName});

            for (Object obj : list) {
                if (obj != null && obj instanceof Row) {
                    Row r = (Row) obj;
                    String strVal = "";
                    // Fields follow the column order of the table definition, one field per
                    // column, whatever order the row was filled in.
                    for (int j = 0; j < columns.size(); j++) {
                        String columnName = (String) columns.get(j);
                        ColumnDefinition coldefn = tableDefinition.getColumnDefinitionByName(columnName);
                        Object columnValue = r.get(columnName);
                        String dataType = coldefn.getDataType();

                        // For columns with a unique value generator, DataAccess.generateValues is
                        // asked to fill generated values in the row before it is written.
                        if (coldefn.getUniqueValueGeneration() != null) {
                            DataAccess.generateValues(r);
                        }

                        if (columnValue != null) {
                            // A UniqueValueHolder is written as its held value rather than the
                            // holder object itself.
                            if (columnValue instanceof UniqueValueHolder) {
                                strVal = ((UniqueValueHolder) columnValue).getValue().toString();
                            } else if (dataType.equalsIgnoreCase("BIGINT") && columnValue instanceof String) {
                                strVal = columnValue.toString();
                            } else {
                                strVal = columnValue.toString();
                            }
                            csvWriter.write(strVal);
                        } else {
                            csvWriter.write("");
                        }
                    }
                }
                csvWriter.endRecord();
            }
            // The file and its row count are queued for loading into the repository before the
            // writer is closed.
            this.dumpToRepository.addTempFiletoQueue(fileName, size);
            try {
                if (size > 0) 
                {csvWriter.close();
                } 
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return fileName;
    }

    /**
     * UTF-8 is used only when the data engine already has a data repository for this table;
     * otherwise OutputStreamWriter falls back to the platform default charset.
     */
    public String dumpRows(String tableName, ConcurrentLinkedQueue rowList) {
        Boolean needEncoding = Boolean.FALSE;
        
        CtlrDataRepository dataRepository = DE.DR().getDataRepositoryIfExists(tableName);
		
        if(dataRepository != null)
        {
            needEncoding = Boolean.TRUE;
        }
        
        return writeData(tableName, rowList, needEncoding);
    }

    private String processRows(String tableName, ConcurrentLinkedQueue<Row> rowsQueue) {
        logger.log(Level.INFO, "writing to " + this.tmpFolder);
        return (dumpRows(tableName, rowsQueue));
    }

    /**
     * Looks up the named sequence generator, and if none is registered yet, initialises generators
     * from the table definition and looks again; any failure there is rethrown as
     * DataAccessException.
     */
    public static String generateValue(String generatorName, TableDefinition tabDefn) throws DataAccessException {
        SequenceGenerator generator = SequenceGeneratorRepository.get(generatorName);
        if (generator == null) {
            try {
                SequenceGeneratorRepository.initGeneratorValues(tabDefn);
                generator = SequenceGeneratorRepository.get(generatorName);
            } catch (Exception e) {
                throw new DataAccessException("Initializing the SequenceGenerator failed with exception " + e);
            }
        }
        return generator.nextValue().toString();
    }

    private void processAllTables() {
        // The ConcurrentHashMap enumeration tolerates concurrent changes, so tables added during
        // the loop may or may not be visited until the next pass.
        Enumeration<String> enumeration = this.filePropTable.keys();
        while (enumeration.hasMoreElements()) {
            String tableName = enumeration.nextElement();
            ConcurrentLinkedQueue<Row> rowQueueToBeProcessed;
            synchronized (this.filePropTable) {
                // Removing under the same lock as addRows means a queue is handed to exactly one
                // writer; a null result means another caller already flushed it.
                rowQueueToBeProcessed = this.filePropTable.remove(tableName);
            }
            if (rowQueueToBeProcessed != null && !rowQueueToBeProcessed.isEmpty()) {
                processRows(tableName, rowQueueToBeProcessed);
            }
        }
    }

    public void run() {
        try {
            // Each pass waits up to five seconds and then flushes all pending tables, until
            // setShutDown(true) is called.
            while (!this.shutDown) {
                checkAndProcess();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void checkAndProcess()
    {
        //Every 5 sec checking whether any tables need to be processed.
        waitForUpdate(5 * 1000);
        processAllTables();
    }
}
