/*
 * Supplies the product's own settings and file steps for a database migration, on top of the
 * framework's generic ChangeDBImpl. getBundledDBSettings reads an encrypted superuser token from
 * the migration config under server.home and decrypts it. It returns that password together with
 * fixed connection values and a version read from a service property. updateProductFiles first
 * updates the XML config files for the chosen database type. For postgres only, it then puts an
 * extension config file into the database data directory. getPgBundleHashKey returns a fixed table
 * of hash strings keyed by bundle identifier.
 */
package com.calvodex.ela.server.common.database.migration;

import com.adventnet.la.tools.ChangeDBServer;
import com.adventnet.la.util.ServerUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.util.CommonUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * This class handles the product specific activities during DB migration
 */
public class ChangeDBImpl extends com.calvodex.ads.fw.db.changedb.ChangeDBImpl {

    /**
     * A new JSON object is built on every call. The decrypted superuser password is the only value
     * read from disk, and any exception from reading or decrypting it goes to the caller.
     */
    public JSONObject getBundledDBSettings() throws Exception {
        // Depends on the server.home system property being set, since the whole config path is
        // built from it.
        String dbConfFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "db_migration.conf";
        String encSuperuserPass = CommonUtil.getProperty(dbConfFile, "postgres.conf.token");
        String superuserPass = CryptoUtil.decrypt(encSuperuserPass, 2);

        JSONObject props = new JSONObject();
        props.put("host", "127.0.0.1");
        props.put("port", "33335");
        props.put("username", "eventloganalyzer");
        props.put("password", "eventloganalyzer");
        props.put("dbname", "eventlog");
        props.put("superuser_pass", superuserPass);
        // The second argument acts as the fallback version when the service property is absent.
        props.put("dbversion", ObjectFactory.getServiceProperty("ads.changedb.pgsql_max_version","10.18"));
        props.put("changePassword", true);
        return props;
    }

    /**
     * The XML config update runs for every database name. The constant-first comparison means a
     * null name skips the postgres step instead of throwing there.
     */
    public void updateProductFiles(String dbName) {
        ChangeDBServer.updateEventLogXmlConfFiles(dbName);

        if("postgres".equals(dbName)) {
            // On Windows the template is conf/postgres_ext.conf; elsewhere it is
            // conf/postgres_ext_linux.conf.
            String fileExt = CommonUtil.isWindows() ? ".conf" : "_linux.conf";
            File confPgExt = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator  + "postgres_ext" + fileExt);
            File pgExt = new File(System.getProperty("db.home") + File.separator  + "data" + File.separator + "postgres_ext.conf");
            // The copy happens only once db.home/data exists and the target is still missing, so
            // an existing postgres_ext.conf in the data directory is never replaced.
            if(new File(System.getProperty("db.home") + File.separator + "data").exists() && !pgExt.exists()) {
                ServerUtil.copyFile(confPgExt, pgExt, false);
            }
        }
    }

    /**
     * Builds a fresh map of four entries on each call, so a caller can change it without affecting
     * later calls.
     */
    public HashMap getPgBundleHashKey(){
        HashMap<String, String> hash = new HashMap<>();
        hash.put("pgsql_32_win", "f2da5675e2afcc143fd4aa5c9416d11a9bab608221db353f97dcf58c6e563df1");
        hash.put("pgsql_64_win", "b728e9708af6659b4ba29fcb0485566a0041f743b0846d7a7548879e91c6b2cb");
        hash.put("pgsql_32_lin", "289675e0e18ba292a1fa08aed35308315a1990e4ec3c49efff73dd7dd856ca83");
        hash.put("pgsql_64_lin", "525df9fd1febb8d6d7ba4167d4a7293113be83429a8f34b518db9ab3d0b64d1f");
        return hash;
    }

}
