/*
 * Removes, for each audit server, the alert records whose profile id no longer matches any alert
 * profile associated with that server, global or local. It takes the server ids from
 * FileServerManager, resolves each server's report table, collects the current profile ids through
 * ReportProfileConfigurationManager, and hands DataTableUtil a condition string built from a
 * Criteria over those ids.
 */
package com.calvodex.dsp.fileaudit.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.dsp.fileaudit.component.profile.ReportProfileConfigurationManager;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.objects.profile.ReportProfile;
import com.calvodex.dsp.fileaudit.objects.search.filter.AuditProfileType;
import com.calvodex.dsp.fileaudit.objects.search.query.AuditProfileSearchQuery;
import com.calvodex.dsp.fileaudit.objects.search.type.AuditProfileSearchType;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.fap.common.server.util.DataTableUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditDataTableUtil {

  private static Logger logger = Logger.getLogger(AuditDataTableUtil.class.getName());

  public static void removeDeletedProfileAlertData()
  {
    // A null id array only logs that no file server was found; servers are handled one by one
    // inside their own try, so one failure is logged and the next server still runs.
    Long[] serverIds = FileServerManager.getInstance().getAuditServerIds();
    if(serverIds != null)
    {
      for(int index =0; index< serverIds.length; index++)
      {
        Long serverID = serverIds[index];

        try
        {
          AuditServerObject obj = FileServerManager.getInstance().getAuditComputerObject(serverID);
          // Servers whose report table name for 2L comes back null are skipped without a delete.
          String tableName = obj.getReportTableName(2L);
          if(tableName != null)
          {
            AuditProfileSearchQuery searchQuery = AuditProfileSearchQuery.queryBuilder(AuditProfileSearchType.SERVER_GLOBAL_AND_LOCAL_PROFILE)
                                                    .serverId(serverID).profileType(AuditProfileType.ALERT_PROFILE).build();
            ArrayList<ReportProfile> profileList = ReportProfileConfigurationManager.getInstance().getAssociatedReportProfiles(searchQuery);
            ArrayList<Long> profileIds = new ArrayList<Long>();
            for(ReportProfile profile : profileList)
            {
              profileIds.add(profile.getReportProfileId());
            }
            Criteria criteria = null;
            // Both branches build the same Criteria with comparator 9; with profiles 5 and 7 the
            // id list is [5, 7], and with none it becomes [0].
            if(profileIds.size()>0)
              criteria = new Criteria(Column.getColumn("DspFileAuditAlert",
                                                                                "PROFILE_ID"),
                                                                                profileIds.toArray(), 9);
            else
            {
              // placeholder id so the NOT IN criteria is never empty
              profileIds.add(0L);
              criteria = new Criteria(Column.getColumn("DspFileAuditAlert",
                      "PROFILE_ID"),
                      profileIds.toArray(), 9);

            }

            // The Criteria is rendered to text and every "DspFileAuditAlert." qualifier removed,
            // leaving a bare PROFILE_ID condition that the delete applies to the per-server table.
            DataTableUtil.deleteAlertProfileRecords(tableName,criteria.toString().replace("DspFileAuditAlert" + ".",""));

          }
        }
        catch(Exception ex)
        {
          logger.log(Level.SEVERE, "DELETE_ALERT_DATA >>> Error while deleted orphaned alert entries for server -" + serverID.toString(), ex);
        }
      }
    }
    else
      logger.log(Level.INFO, "DELETE_ALERT_DATA >>> No file server found");
  }

}
