/*
 * Defines the "admin" console command group that manages the PDF font setting, stored as the
 * pdf_font_file row of the DspSystemParams table. update-font checks that the given path exists,
 * then inserts or updates that row. delete-font removes the row so exports use the default font,
 * and fontcmd-usage prints help. All three are registered for the ADMIN role only and report
 * through ioHandle.
 */
package com.calvodex.dsp.framework.utils.commandline;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.calvodex.fap.common.server.util.TableUtil;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AdminCmd extends StemCommand {

    private static Logger logger = Logger.getLogger(AdminCmd.class.getName());

    /**
     * Field initializers run before this body, so the commands exist when registered. A
     * registration error is printed and leaves later children unregistered.
     */
    public AdminCmd(String cmdId, String cmdName, String cmdDesc) {
        super(cmdId, cmdName, cmdDesc);
        try {            
            addChildCmd(update_font, new RoleType[]{RoleType.ADMIN});
            addChildCmd(delete_font, new RoleType[]{RoleType.ADMIN});
            addChildCmd(update_delete_font_usage,new RoleType[]{RoleType.ADMIN});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final Command update_font = new LeafCommand(getCmdId() + "1", "update-font", "Updates font for pdf file") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            updateFontFile(cmdStr, processIndex);
        }
    };

    public final Command delete_font = new LeafCommand(getCmdId() + "2", "delete-font", "Deletes font file and uses default for pdf") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            deleteFontFile(cmdStr, processIndex);
        }
    };    

    public final Command update_delete_font_usage = new LeafCommand(getCmdId() + "3", "fontcmd-usage", "Show font file updation and deletion command usage") {
        public void process(String[] cmdStr, int processIndex) throws Exception {
            printFileUpdationDeletionUsage();
        }
    };

    /**
     * update font file for pdf
     */
    private void updateFontFile(String[] cmdStr, int processIndex) throws Exception {
        Boolean status = false;
        int cmdLen = cmdStr.length;
        // Exactly one argument must follow the subcommand. With processIndex 1, the array must
        // have length 3; anything else prints the usage text.
        if (processIndex + 1 == cmdLen) {
            ioHandle().print("\n  Invalid parameters!\n\n  Usage :\n\tadmin update-font \"<fontfilelocation>\"\n\n");
        } else if (processIndex + 2 == cmdLen) {
            String paramValue = cmdStr[processIndex + 1];
            // The same parameter name is used by deleteFontFile, so both commands work on the same
            // row.
            String paramName = "pdf_font_file";
            try {
                // Only existence is checked, so a directory path also passes.
                boolean pathValidity = isPathValid(paramValue);
                if (pathValidity) {
                    Column col = Column.getColumn("DspSystemParams", "PARAM_NAME");
                    Criteria criteria = new Criteria(col, paramName, 0);
                    DataObject symParamDO = CommonUtil.getPersistence().get("DspSystemParams", criteria);
                    // An empty DataObject means no row exists yet, so a new one is added.
                    // Otherwise the first matching row's value is overwritten.
                    if (symParamDO.isEmpty()) {
                        Row symParamRow = new Row("DspSystemParams");
                        symParamRow.set("PARAM_NAME", paramName);
                        symParamRow.set("PARAM_VALUE", paramValue);
                        symParamDO.addRow(symParamRow);
                        CommonUtil.getPersistence().add(symParamDO);
                        logger.log(Level.INFO, "Parameter added in DB:- param name: " + paramName + "  param value: " + paramValue);
                    } else {
                        Row symParamRow = symParamDO.getFirstRow("DspSystemParams");
                        symParamRow.set("PARAM_VALUE", paramValue);
                        symParamDO.updateRow(symParamRow);
                        CommonUtil.getPersistence().update(symParamDO);
                        logger.log(Level.INFO, "Parameter updated in DB:- param name: " + paramName + "  param value: " + paramValue);
                    }
                    status = true;
                } else {
                    ioHandle().print("\n# Invalid file path, Please provide valid existing file path within quotations\n");
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Caught exception while updating Parameter:" + paramName + " in DB.", ex);
            }
            if (status) {
                ioHandle().print("\n# Font file updated for pdf successfully!\n\n");
            } else {
                ioHandle().print("\n# Font file updation failed!\n");
            }
        } else {
            ioHandle().print("\n  Invalid parameters!\n\n  Usage :\n\tadmin update-font \"<fontfilelocation>\"\n\n");
        }
    }

    /**
     * Returns false for a path that does not exist and for any exception from building the File,
     * such as a null path.
     */
    private boolean isPathValid(String path) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * delete font file for pdf
     */
    private void deleteFontFile(String[] cmdStr, int processIndex) throws Exception {

        // Holds the value returned by deleteRowFromTable; success is reported only when it equals
        // 1, and it stays 0 if the call throws.
        int status = 0;
        String paramName = "pdf_font_file";
        int cmdLen = cmdStr.length;
        // Takes no arguments beyond the subcommand itself.
        if (processIndex + 1 == cmdLen) {
            try {
                status = TableUtil.deleteRowFromTable("DspSystemParams", "PARAM_NAME", paramName);
                // Logged after the call returns, even when no row matched.
                logger.log(Level.INFO, "Parameter deleted in DB:- param name: " + paramName);
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Caught exception while deleting Parameter:" + paramName + " in DB.", ex);
            }
            if (status == 1) {
                ioHandle().print("\n# Font file deleted for pdf successfully!\n\n");
            } else {
                ioHandle().print("\n# Font file deletion failed!\n\n");
            }
        } else {
            ioHandle().print("\n  Invalid parameters!\n\n  Usage :\n\tadmin delete-font\n\n");
        }
    }

    /**
     * Prints fixed help text only and touches no database state.
     */
    private void printFileUpdationDeletionUsage() throws IOException {

        ioHandle().print("\n  Usage :\n\t #To add or update a font file that is to be used in pdf exports:-");
        ioHandle().print("\n\t   Command is admin update-font \"<fontfilelocation>\"");
        ioHandle().print("\n\t   fontfilelocation is the path where the font file to be updated is located");
        ioHandle().print("\n\t   fontfilelocation must be enclosed within double quotations");
        ioHandle().print("\n");
        ioHandle().print("\n\t #To delete font file and use default font in pdf exports:-");
        ioHandle().print("\n\t   Command is admin delete-font");
        ioHandle().print("\n\n");
    }
}
