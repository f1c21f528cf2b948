/*
 * Standalone entry point that checks whether a database migration may go ahead and reports the
 * outcome only through the process exit code. It fails first if server.home is not writable. With
 * a single --console argument it starts the persistence layer by reflection and reads the
 * bundled-migration product flag. It then stops the database through the same instance. Exit codes
 * are 0 (passed), -1 (bundled migration enabled), -2 (server.home not writable), -3 (startup
 * failed) and -4 (stop failed).
 */
package com.calvodex.ela.server.common.database.migration;

import com.adventnet.mfw.logging.LoggerUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JFrame;

public class DBMigrationPreCheck {
    public static void main(String args[]) throws Exception
    {
        int status = 0;
        // A frame is created but never shown, in every case except one or two arguments with
        // --console first.
        if(args.length ==0 || args.length >2 || !"--console".equals(args[0].trim())){
            new JFrame();
        }
        // Logging starts before any step that may print or fail.
        LoggerUtil.initLog("migrationprecheck");
        String fileName = System.getProperty("server.home");
        // server.home must be set, because Paths.get throws on a null string.
        if(! Files.isWritable(Paths.get(fileName))) {
            status = -2;
        }
        else if(args.length ==1 && "--console".equals(args[0].trim())){
            // This one instance receives both the startServer and stopDB calls.
            Object obj = new WhitelistedReflectionHandler().forName("com.adventnet.persistence.StandAlonePersistence","","com.adventnet.persistence.StandAlone").newInstance();
            try{
                Method dMethod1 = new WhitelistedReflectionHandler().forName("com.adventnet.persistence.StandAlonePersistence","","com.adventnet.persistence.StandAlone").getDeclaredMethod("startServer"); //No I18n
                dMethod1.invoke(obj); //No I18n
            }catch(Exception e){
                e.printStackTrace();
                // A startup failure whose cause mentions ServerStatus is tolerated and checking
                // goes on. Any other cause ends the process at once with -3.
                if(!e.getCause().toString().contains("ServerStatus")){
                    System.exit(-3);
                }
            }
            if(CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(),"IS_BUNDLED_MIGRATION_ENABLED")){
                status = -1;
            }
            // The stop runs even after a tolerated startup error. A failure sets -4, which
            // replaces an earlier -1.
            try{
                Method dMethod1 = new WhitelistedReflectionHandler().forName("com.adventnet.persistence.StandAlonePersistence","","com.adventnet.persistence.StandAlone").getDeclaredMethod("stopDB"); //No I18n
                dMethod1.invoke(obj); //No I18n
            }catch (Exception exp) {
                exp.printStackTrace();
                status = -4;
            }
        }

        System.exit(status);
    }
}
