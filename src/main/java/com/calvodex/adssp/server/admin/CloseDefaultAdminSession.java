/*
 * Standalone program that marks every ACTIVE row in AaaAccSession for one fixed account ID as
 * CLOSED. It starts the persistence layer on its own, runs a single update query, stops the
 * database, and exits with status 0 on success or -1 on any failure.
 */
package com.calvodex.adssp.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.StandAlonePersistence;
import com.calvodex.adssp.server.db.util.DBUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CloseDefaultAdminSession {
    private static Logger logger = Logger.getLogger(CloseDefaultAdminSession.class.getName());
    /**
     * The account whose sessions are closed. The value is fixed and is not read from the
     * arguments.
     */
    private static int adminAccountId =1;
    public static void main(String args[]) throws Exception {
        try {
            removeAdminLoginSession();
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "::Exception in the CloseDefaultAdminSession::" + e.getMessage(), e);
            // A non-zero exit status tells the calling script that the sessions may still be open.
            System.exit(-1);
        }
        System.exit(0);
    }
    private static void removeAdminLoginSession() throws Exception
    {
        StandAlonePersistence standAlonePersistence = new StandAlonePersistence();
        try
        {
            // The server must be started before the update, because DBUtil.getPersistence is only
            // used after this call.
            standAlonePersistence.startServer();
            UpdateQuery updateQuery = new UpdateQueryImpl("AaaAccSession"); //No I18N
            updateQuery.setUpdateColumn("STATUS","CLOSED"); //No I18N
            Criteria criteria = new Criteria(Column.getColumn("AaaAccSession", "ACCOUNT_ID"), adminAccountId, 0); //No I18N
            // Only ACTIVE rows are changed, so rows with any other status keep it.
            criteria = criteria.and(new Criteria(Column.getColumn("AaaAccSession", "STATUS"), "ACTIVE", 0)); //No I18N
            updateQuery.setCriteria(criteria);
            DBUtil.getPersistence().update(updateQuery);
            logger.log(Level.INFO,"All active sessions are closed for default admin successfully.");
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "::Exception in the removeAdminLoginSession::" + e.getMessage(), e);
            throw new Exception(e);
        }
        finally
        {
            // The database is stopped on success and on failure. If stopDB throws, that exception
            // replaces any exception thrown from the try block.
            try
            {
                standAlonePersistence.stopDB();
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, " :: Exception in the removeAdminLoginSession :: " + e.getMessage(), e);
                throw new Exception(e);
            }
        }
    }
}
