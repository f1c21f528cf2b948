/*
 * Handles POSTed archive requests whose JSON body arrives in the request parameter, and dispatches
 * on its OPERATION field. For LOAD, UNLOAD and DELETE, setResponse first reads the
 * SysArchivedFiles rows for the given ARCHIVE_IDS and adds QUEUE_MSG warnings about archives the
 * operation can't act on. ArchiveOperationHandler.loadOperations then runs the operation with the
 * same builder. ARCHIVE_REBUILD goes straight to loadOperations, and LOADCHECK only checks the
 * loaded-archive limit. Every failure becomes a status on the ResponseBuilder, and one JSON
 * response is written at the end with the status message resolved for the request locale.
 */
package com.calvodex.ela.webclient.ember.servlet.config.archive;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.archive.ArchiveConstants;
import com.calvodex.ela.server.archive.client.ArchiveOperationHandler;
import com.calvodex.ela.server.archive.util.ArchiveUtil;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageArchiveServlet extends HttpServlet{

    @Override
    protected void doPost(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException {
        ClientRequestHandler elarequestHandler=new ClientRequestHandler(req,resp);
        elarequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        // The whole request is one JSON string in this parameter; when it is absent, the else
        // branch sets status 7427.
        String request=elarequestHandler.getRequestParameter("request");
		JSONObject reqJsonObject = null;
        ResponseBuilder responseBuilder = new ResponseBuilder();
		if (request != null) {
			try {
		    	reqJsonObject = new JSONObject(request);
                // A missing OPERATION gives null here, so the equals call below throws
                // NullPointerException, which the generic catch turns into status 1.
                String operation = reqJsonObject.optString("OPERATION", null);
                UserAccessResource userAccessResource = elarequestHandler.getUserAccessResource();

				// Only DELETE is checked against the CONFIG_ARCHIVE_SETTINGS action, before any
				// database lookup; the other operations reach the switch without this check in
				// this method.
				if(operation.equals("DELETE")){
						if(!userAccessResource.isValidAction("CONFIG_ARCHIVE_SETTINGS")){
							throw BaseStatusCode.getBaseStatusCode(7426);
						}
				}

				switch(operation){
                	case "LOAD" :
                	case "UNLOAD":
                	case "DELETE":
                        // setResponse runs first so its QUEUE_MSG warnings are on the builder
                        // before loadOperations adds to it; if setResponse throws, loadOperations
                        // is never called.
                        setResponse(responseBuilder, reqJsonObject);
                        ArchiveOperationHandler.loadOperations(reqJsonObject, responseBuilder);
						break;
					case "LOADCHECK":
                        // Below the limit this adds nothing to the builder, so the caller sees the
                        // builder's default status.
                        setResponseForLoadingArchives();
						break;
					case "ARCHIVE_REBUILD" :
						ArchiveOperationHandler.loadOperations(reqJsonObject, responseBuilder);
						break;
					default:
						// Unknown operations get 7427, the same code used for a missing or
						// unparsable request.
						throw BaseStatusCode.getBaseStatusCode(7427);
          		}
            } catch(BaseStatusCode statusCode) {
                responseBuilder.setStatus(statusCode);
            } catch(JSONException e){
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            } catch(Exception e){
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1));
            }
        }else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        // Every path reaches this line, so the localized response is written exactly once per
        // request.
        elarequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elarequestHandler.getLocale()).getResponse());
    }

    /**
     * Returns normally when the count is below the limit; for example 49 passes, while 50 or more
     * throws the generic status code 1.
     */
    private void setResponseForLoadingArchives() throws BaseStatusCode{
        long loadedArchiveCount = ArchiveUtil.getLoadedArchiveCount();

        // refuse further loading once 50 archives are loaded
        if(loadedArchiveCount >= 50L){
            throw BaseStatusCode.getBaseStatusCode(1);
        }
    }

    /**
     * Counts the requested archives by category and adds a QUEUE_MSG entry for each category whose
     * count is above zero; it only warns and never stops the operation that follows in doPost.
     */
    private void setResponse(ResponseBuilder resBuild, JSONObject reqJsonObject)throws Exception{

        String operation = reqJsonObject.optString("OPERATION", null);

        // getJSONArray throws JSONException when ARCHIVE_IDS is absent, which doPost reports as
        // 7427.
        Long[] afidList = ArchiveUtil.jsonArrayToLongarray(reqJsonObject.getJSONArray("ARCHIVE_IDS"));

        SelectQueryImpl archiveSql = new SelectQueryImpl(Table.getTable("SysArchivedFiles"));
        archiveSql.addSelectColumn(Column.getColumn("SysArchivedFiles", "*"));
        // Restricts the rows to those whose AFID is among the requested IDs; an ID with no row
        // adds nothing to any count.
        archiveSql.setCriteria(new Criteria(Column.getColumn("SysArchivedFiles","AFID"), afidList, 8));
        DataObject archiveDO = PersistenceDBUtil.getPersistence().get(archiveSql);
        Iterator<Row> archiveItr = archiveDO.getRows("SysArchivedFiles");

        switch(operation){
            case "LOAD" :
                int alreadyLoaded = 0;
                int dataAvailable = 0;
                int deletedEntryLoad = 0;
                int notYetRecivedFromManagedServer = 0;
                int corruptArchivesCount = 0;
                int deletingEntriesLoad = 0;

                // The else-if chain puts each row in at most one category, and the first match
                // wins: a row with STATUS 2 and FILE_STATUS 6 counts only as already loaded, never
                // as a deleted entry.
                while(archiveItr.hasNext()){
                    Row archiveRowLoad = archiveItr.next();
                    Long startTime  = (Long)archiveRowLoad.get("START_TIME");
                    Long endTime = (Long)archiveRowLoad.get("END_TIME");
                    Long archivedTime = (Long)archiveRowLoad.get("ARCHIVED_TIME");
                    Long status =  (Long)archiveRowLoad.get("STATUS");
                    // FILE_STATUS is read as an Integer and widened to Long so it compares with
                    // the long literals below; a null in STATUS or FILE_STATUS fails on unboxing.
                    Long fileStatus = ((Integer)archiveRowLoad.get("FILE_STATUS")).longValue();

                    if (status == 3L){
                        corruptArchivesCount++;
                    }else if(status == 31L){
                        deletingEntriesLoad++;
                    }else if(ServerDetailsBean.getInstance().isAdminServer() && status == 0L){
                        notYetRecivedFromManagedServer++;                            
                    }else if(status == 2L){
                        alreadyLoaded++;    
                    }else if(ArchiveUtil.getArchiveStatus(startTime,endTime,archivedTime) == 3){
                        if(!ServerDetailsBean.getInstance().isAdminServer()){
                            dataAvailable++;
                        }
                    }else if(fileStatus == 6L || fileStatus == 5L || fileStatus == 7L){
                        deletedEntryLoad++;
                    }
                }

                 if (notYetRecivedFromManagedServer > 0) {
                    resBuild.addKeyPair("QUEUE_MSG", ProductBundle.getInstance().getString("ela.statuscode.displaytext.archive.notyetrecivedfromadminserver"));
                }

                if (alreadyLoaded > 0) {
                    resBuild.addKeyPair("QUEUE_MSG", ProductBundle.getInstance().getString("ela.statuscode.displaytext.archive.cannotbeloaded.alreadyloaded"));
                }

                if (dataAvailable > 0) {
                    resBuild.addKeyPair("QUEUE_MSG", ProductBundle.getInstance().getString("ela.statuscode.displaytext.archive.cannotbeloaded.dataavailable"));
                }

                if (deletedEntryLoad > 0) {
                    resBuild.addKeyPair("QUEUE_MSG", ProductBundle.getInstance().getString("ela.statuscode.displaytext.archive.cannotbeloaded.deletedEntries"));
                }

                 // This combined message is added after the individual already-loaded and
                 // data-available ones, so QUEUE_MSG is set several times when both counts are
                 // positive; how repeated keys combine depends on ResponseBuilder.
                 if (alreadyLoaded > 0 && dataAvailable > 0) {
                    resBuild.addKeyPair("QUEUE_MSG", ProductBundle.getInstance().getString("ela.statuscode.displaytext.archive.cannotbeloaded.loadedanddataavailable"));
                }

                if (corruptArchivesCount > 0) {
                    resBuild.addKeyPair("QUEUE_MSG", ProductBundle.getInstance().getString("ela.statuscode.displaytext.archive.cannotbeloaded.corruptarchives"));
                }

                if (deletingEntriesLoad > 0) {
                    resBuild.addKeyPair("QUEUE_MSG", ProductBundle.getInstance().getString("ela.statuscode.displaytext.archive.cannotbeloaded.deletingEntries"));
                }
                        
            break;
            case "UNLOAD" :
                int alreadyUnloaded = 0;
                int notYetRecivedFromManagedServerForUnload = 0;

                while(archiveItr.hasNext()){
                    Row archiveRowUnload = archiveItr.next();
                    Long status = (Long)archiveRowUnload.get("STATUS");
                    // On the admin server STATUS 0 goes to the not-received count, so only STATUS
                    // 10 counts as already unloaded there; on other servers both 0 and 10 do.
                    if(ServerDetailsBean.getInstance().isAdminServer() && status == 0L){
                        notYetRecivedFromManagedServerForUnload++;
                    }else if(status == 0L || status == 10L){
                        alreadyUnloaded++;
                    }
                }

                if (notYetRecivedFromManagedServerForUnload > 0) {
                    resBuild.addKeyPair("QUEUE_MSG", ProductBundle.getInstance().getString("ela.statuscode.displaytext.archive.notyetrecivedfromadminserver"));
                }

                if (alreadyUnloaded > 0) {
                    resBuild.addKeyPair("QUEUE_MSG", ProductBundle.getInstance().getString("ela.statuscode.displaytext.archive.cannotbeunloaded.alreadyunloaded"));
                }
                
            break;
            case "DELETE" :
                int loadingEntry = 0;
                int notYetRecivedFromManagedServerForDelete = 0;

                while(archiveItr.hasNext()) {
                    Row archiveRowDelete = archiveItr.next();
                    Long status = (Long)archiveRowDelete.get("STATUS");
                    if(ServerDetailsBean.getInstance().isAdminServer() && status == 0L){
                        notYetRecivedFromManagedServerForDelete++;
                        // continue keeps a not-yet-received row out of the loading check below.
                        continue;
                    }
                    // Only rows whose STATUS equals ArchiveConstants.ARCHIVE_LOAD_STATUS_LOADING
                    // raise the loading warning; DELETE reports no other status.
                    if (status == ArchiveConstants.ARCHIVE_LOAD_STATUS_LOADING){
                        loadingEntry++;
                    }
                }

                if (notYetRecivedFromManagedServerForDelete > 0) {
                    resBuild.addKeyPair("QUEUE_MSG", ProductBundle.getInstance().getString("ela.statuscode.displaytext.archive.notyetrecivedfromadminserver"));
                }

                if (loadingEntry > 0) {
                    resBuild.addKeyPair("QUEUE_MSG", ProductBundle.getInstance().getString("ela.statuscode.displaytext.archive.cannotbedeleted.loadingentry"));
                }
            break;
          }
      }

}
