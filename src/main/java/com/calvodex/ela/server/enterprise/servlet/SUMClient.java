/*
 * Runs the sum patch script on a distributed server when the admin server requests it.
 * processRequest accepts only the UP, DOWN and NC process values and builds the script arguments:
 * a console flag, the process, and for DOWN a quoted revert version. For UP it first fetches the
 * keystore, then stores the request body as Patch/patch.ppm under server.home, and continues only
 * if its SHA-2 sum matches the ppm_hashSum parameter. patchProcess then picks the batch file or
 * the shell script and launches it from the server bin directory through RunCmd.
 */
package com.calvodex.ela.server.enterprise.servlet;

import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ela.server.distributed.DistributedSystemConstants;
import com.calvodex.ela.server.distributed.DistributedSystemProperties;
import com.calvodex.ela.server.distributed.DistributedSystemUtil;
import com.calvodex.ela.server.enterprise.RunCmd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *   servlet initiated by MS(AS) that accepts the patch file initiates the patch script
 */
public class SUMClient extends HttpServlet {

    public void doGet(HttpServletRequest req, HttpServletResponse res) {
        processRequest(req, res);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) {
        processRequest(req,res);
    }

    /**
     *   request will have the following cases
     *   1. process=UP - receive the patch and calls script with up parameter
     *   2. process=DOWN - receives no file, calls script with down param
     *   3. process=NC - receives no param
     *
     * @param req           Servlet input
     * @param res           Servlet output
     */
    private void processRequest(HttpServletRequest req, HttpServletResponse res) {

        if(!("DS".equals(System.getProperty("server.type")))) {
            DistributedSystemProperties.LOGGER.log(Level.SEVERE, "SUMClient :: Installation is not of type Distributed Server");
            return;
        }
        // Any forceHalt value other than true passes false to the script; true is assumed when the
        // property is unset.
        String isConsole = "true".equals(System.getProperty("jboss.shutdown.forceHalt", "true")) ? "true" : "false";

        String process = req.getParameter("process");
        // Other or missing process values do nothing and leave the response empty.
        if("UP".equals(process) || "NC".equals(process) || "DOWN".equals(process)) {
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(isConsole);
            arguments.add(process);
            try {
                if ("UP".equals(process)) {
                    // A failed keystore fetch or hash check returns without running the script. An
                    // exception in these steps is only printed, and control still reaches
                    // patchProcess.
                    if(!(DistributedSystemUtil.ManagedServerUtil.fetchKeystore(true))) {
                        return;
                    }
                    if (!receivePatchFile(req, res)) return;
                }
                else if("DOWN".equals(process)) {
                    String revertVersion = req.getParameter("revertVer");
                    // The version is added in double quotes only if it is non-empty and has no
                    // whitespace, double quote or percent sign. Otherwise the script runs with
                    // just two arguments. A missing revertVer throws here and is handled by the
                    // same catch.
                    if(revertVersion.matches("[^\\s\"%]+")) {
                        arguments.add("\"" + revertVersion + "\"");
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }

            patchProcess(arguments);
        }
    }

    private void patchProcess(ArrayList<String> arguments) {
        String osname = System.getProperty("os.name", "Windows");
        String command;
        if (osname.startsWith("Win")) {
            command = "sum.bat";
        } else {
            // On non-Windows systems the script name becomes the first argument to sh. An UP
            // request with the console flag true therefore runs sh sum.sh true UP.
            arguments.add(0, "sum.sh");
            command = "sh";
        }
        DistributedSystemProperties.LOGGER.log(Level.INFO, "Calling sum script {0}{1}{2} {3}", new Object[]{DistributedSystemConstants.Directories.SERVER_BIN, File.separator, command, arguments});
        new RunCmd(command, arguments, new File(DistributedSystemConstants.Directories.SERVER_BIN)).start();
    }

    private boolean receivePatchFile(HttpServletRequest req, HttpServletResponse res) throws Exception{
        boolean hashSumMatch = false;
        // mkdir creates only the Patch directory itself, so server.home must already exist. Any
        // earlier patch.ppm is overwritten.
        File ff = new File(System.getProperty("server.home") + File.separator + "Patch");
        if(!(ff.exists())) {
            if(!ff.mkdir()) {
                DistributedSystemProperties.LOGGER.log(Level.SEVERE, "SUMClient :: Err while creating dir structure: " + ff.getAbsolutePath());
                return false;
            }
        }
        String ppmFilePath = System.getProperty("server.home") + File.separator +"Patch"+ File.separator+"patch.ppm";
        FileOutputStream fos = new FileOutputStream(ppmFilePath);
        ServletInputStream inputStream = req.getInputStream();

        try {

            byte[] b = new byte[1024];
            int c;

            // Copies the body in 1024-byte chunks until read returns -1.
            while ((c = inputStream.read(b)) != -1) {
                fos.write(b, 0, c);
            }
            fos.flush();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
                inputStream.close();
                DistributedSystemProperties.LOGGER.log(Level.SEVERE, "SUMClient :: Buildcompatibility: Patch received completely");

                // The hash is taken in the finally block, so it still runs if the copy failed part
                // way, over whatever bytes were written.
                String ppm_MS_hashSum = CipherUtil.getSHA2Sum(new File(ppmFilePath));
                String ppm_AS_hashSum = req.getParameter("ppm_hashSum");
                DistributedSystemProperties.LOGGER.log(Level.SEVERE, "SUMClient.receivePatchFile"+" - "+"ppm_AS_hashSum : " + ppm_AS_hashSum + ", ppm_MS_hashSum : " + ppm_MS_hashSum);

                // The method returns true only when ppm_hashSum is sent, is non-empty and equals
                // the local sum. With no expected sum, no header is set and the method returns
                // false.
                if(ppm_AS_hashSum != null && !ppm_AS_hashSum.isEmpty()) {
                    if(ppm_MS_hashSum != null && ppm_MS_hashSum.equals(ppm_AS_hashSum)) {
                        hashSumMatch = true;
                        res.setHeader("ppm_hashSum_check", String.valueOf(true));
                    }
                    else {
                        res.setHeader("ppm_hashSum_check", String.valueOf(false));
                        DistributedSystemProperties.LOGGER.log(Level.INFO, "SUMClient.processRequest"+" - "+"receivePatchFile : Skipping PPM process due to hash mismatch");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return hashSumMatch;
    }

}
