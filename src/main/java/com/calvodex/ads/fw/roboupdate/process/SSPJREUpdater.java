/*
 * Before installation, this removes the JVM prelaunch entries that run the JRE corrector or
 * ADSChangeJRE batch scripts from the wrapper configuration file. preInstall then returns empty
 * properties. The file path is resolved relative to the working directory's parent. Any failure is
 * logged and swallowed, so preInstall still returns normally.
 */
package com.calvodex.ads.fw.roboupdate.process;

import com.calvodex.ads.fw.roboupdate.process.preprocess.JREUpdater;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class
        SSPJREUpdater extends JREUpdater {

    private static Logger logger = Logger.getLogger("SSPJREUpdater");

	/**
	 * The version, build and path arguments are unused, and the returned Properties is always
	 * empty.
	 */
	@Override
	public Properties preInstall(String currentVersion, String currentBuild, String installationPath) {
        logger.log(Level.INFO, "SSPJREUpdater preinstall");
        removeJRECorrectorInWrapper();
        Properties  prop = new Properties();
		return prop;
	}

    public static void removeJRECorrectorInWrapper(){
        try{
            logger.log(Level.INFO, "going to add the ADSChangeJRE.bat");
            String home = "..";

            String wrapperFilePath=home+File.separator+"conf"+File.separator+"wrapper.conf";

            // A null encoding makes FileUtils use the platform default charset, and the returned
            // lines have their line terminators stripped.
            List wrapperData = FileUtils.readLines(new File(wrapperFilePath), (String) null);
            List<String> jreCorrecotorData = new ArrayList<>();
            List<String> data;
            boolean writeToFile = false;

            //Prelaunch entries that run the JRE corrector scripts; these are removed from the wrapper file.
            jreCorrecotorData.add("wrapper.event.jvm_prelaunch.command.argv.1=.." + File.separator + "bin" + File.separator + "jreCorrector.bat");
            // Quoted and unquoted forms are both listed because matching is exact string equality
            // against the trimmed line.
            jreCorrecotorData.add("wrapper.event.jvm_prelaunch.command.argv.1=\".." + File.separator + "bin" + File.separator + "jreCorrector.bat\"");
            jreCorrecotorData.add("wrapper.event.jvm_prelaunch.command.argv.1=\".." + File.separator + "bin" + File.separator + "adsf" + File.separator + "ADSChangeJRE.bat\"");
            jreCorrecotorData.add("wrapper.event.jvm_prelaunch.command.argv.1=.." + File.separator + "bin" + File.separator + "adsf" + File.separator + "ADSChangeJRE.bat");
            // Removals go to a copy so the index loop over wrapperData is not shifted by them.
            data = new ArrayList<>(wrapperData);
            for(int itr = 0 ; itr < wrapperData.size() ; itr++) {
                String line = ((String) wrapperData.get(itr)).trim();
                if(jreCorrecotorData.contains(line)) {
                    // remove(Object) drops the first element of data equal to the trimmed line.
                    data.remove(line);
                    writeToFile = true;
                }
            }

            // The file is rewritten only when at least one entry matched; otherwise it stays
            // untouched.
            if(writeToFile) {
                // A null encoding uses the default charset, and lines are joined with the system
                // line separator.
                FileUtils.writeLines(new File(wrapperFilePath), (String) null, data);

            }

            // This is logged even when nothing was removed.
            logger.log(Level.INFO, "Removed Jre Corrector for wrapper");

        }
        catch(Exception e){
            logger.log(Level.SEVERE, ":: Exception while trying to remove jre connector from wrapper file :: ",e);
        }
    }
}
