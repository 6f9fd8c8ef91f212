// Stand-in for the portal server's library: a small replacement, not its code.
package com.esri.arcgis.portal.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ProcessUtil {
    // Ends each process named in a pid file under the runtime dir's folder of that component
    public static void killProcessesFromPidFiles(String component) throws IOException {
        File[] pidFiles = new File(PathFinder.getRuntimeDir(), component).listFiles((dir, name) -> name.endsWith(".pid"));
        if (pidFiles == null) {
            return;
        }
        for (File pidFile : pidFiles) {
            ProcessHandle.of(Long.parseLong(Files.readString(pidFile.toPath()).trim())).ifPresent(ProcessHandle::destroy);
        }
    }

    public static ProcessBuilder generateShellProcessBuilder(String dir, String file, String[] args) {
        List<String> command = new ArrayList<>(OSUtil.isWindows() ? List.of("cmd", "/c") : List.of("sh"));
        command.add(file);
        command.addAll(List.of(args));
        return new ProcessBuilder(command).directory(new File(dir));
    }
}
