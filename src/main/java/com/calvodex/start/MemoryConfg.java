package com.calvodex.start;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Memory settings of the service wrapper's configuration (wrapper.conf).
 */
public class MemoryConfg {

    private static final Logger LOGGER = Logger.getLogger(MemoryConfg.class.getName());

    /**
     * Replaces every line of the file that contains containsStr with replaceStr. False when the
     * file cannot be read or written, or has no such line.
     */
    public static boolean changeMemConfg(String confPath, String containsStr, String replaceStr) {
        File confFile = new File(confPath);
        if (!FileUtil.isEveryThingOk(confFile)) {
            return false;
        }
        try {
            List<String> lines = Files.readAllLines(confFile.toPath(), StandardCharsets.UTF_8);
            List<String> changed = new ArrayList<String>();
            boolean found = false;
            for (String line : lines) {
                if (line.contains(containsStr)) {
                    changed.add(replaceStr);
                    found = true;
                } else {
                    changed.add(line);
                }
            }
            if (found) {
                Files.write(confFile.toPath(), changed, StandardCharsets.UTF_8);
            }
            return found;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Could not change " + containsStr + " in " + confPath, ex);
            return false;
        }
    }
}
