/*
 * Applies file type changes staged in the DSPCREATORSYNCFILETYPEDETAILS table. Rows are grouped by
 * category into types to add and types to delete, and the result is passed to the file type
 * manager in one call. The staging table is cleared only when that call reports success.
 * Afterwards the "one" type is removed from the manager.
 */
package com.calvodex.fileauditplus.modules.scheduled_task;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.fap.common.server.FileTypeManager;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileTypeDetailsUpdateTask implements Task {

    private static Logger logger = Logger.getLogger(FileTypeDetailsUpdateTask.class.getName());

    public void executeTask(TaskContext taskcontext) throws TaskExecutionException {
        logger.info("Started Executing the filetype update task");
        try
        {
            // Errors inside UpdateFileTypes are caught and logged there, so the removal of "one"
            // still runs after a failed update.
            UpdateFileTypes();
            FileTypeManager.getInstance().removeFileType("one");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void stopTask() throws TaskExecutionException {
    }

    /**
     * Every row of the staging table is read, because the null criteria select them all. A row
     * whose STATE is DELETED in any case goes to the delete map, and every other state goes to the
     * add map. For example, rows (PDF, ADDED, Docs), (txt, DELETED, Docs) and (png, NEW, Images)
     * give add = {Docs:[pdf], Images:[png]} and delete = {Docs:[txt]}.
     */
    private static void UpdateFileTypes() throws Exception{

        HashMap<String, HashSet<String>> creatorDataToAdd = new HashMap<String,HashSet<String>>();
        HashMap<String, HashSet<String>> creatorDataToDelete = new HashMap<String,HashSet<String>>();

        try {
            DataObject creatorObj = (DataObject)CommonUtil.getPersistence().get("DSPCREATORSYNCFILETYPEDETAILS",(Criteria)null);
            Iterator<Row> iter = creatorObj.getRows("DSPCREATORSYNCFILETYPEDETAILS");
            while (iter.hasNext()){
                Row row = iter.next();
                // Types are lowercased so that "PDF" and "pdf" collapse into one set entry.
                String filterString = ((String)row.get("FILE_TYPE")).toLowerCase();
                String state = (String)row.get("STATE");
                String category = (String)row.get("CATEGORY");

                // This type is excluded from both maps; executeTask removes it separately.
                if(filterString.equals("one")){
                    continue;
                }

                if(state.equalsIgnoreCase("DELETED")){
                    // On the first row of a category an empty set is created, and later rows of
                    // that category add into the same set; duplicates within a category are
                    // absorbed by the HashSet.
                    if(creatorDataToDelete.containsKey(category)){
                        creatorDataToDelete.get(category).add(filterString);
                    }else{
                        creatorDataToDelete.put(category, new HashSet<String>());
                        creatorDataToDelete.get(category).add(filterString);
                    }
                }
                else{
                    if(creatorDataToAdd.containsKey(category)){
                        creatorDataToAdd.get(category).add(filterString);
                    }else{
                        creatorDataToAdd.put(category, new HashSet<String>());
                        creatorDataToAdd.get(category).add(filterString);
                    }
                }
            }

            // An empty staging table triggers no manager call and no delete.
            if(!creatorDataToDelete.isEmpty() || !creatorDataToAdd.isEmpty()) {
                // Clearing the table only after a successful update keeps the staged rows for
                // retry on the next run when the manager returns false.
                if (FileTypeManager.getInstance().updateFileType(creatorDataToAdd, creatorDataToDelete)) {
                    // The delete query carries no criteria, so it removes all rows, including
                    // skipped "one" rows and any added after the read above.
                    DeleteQuery query = new DeleteQueryImpl("DSPCREATORSYNCFILETYPEDETAILS");
                    CommonUtil.getPersistence().delete(query);
                }
            }
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Error while adding file types via update task",e);
        }
    }
}
