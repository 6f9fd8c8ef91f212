// Stand-in for the portal server's library: a small replacement, not its code.
package com.esri.arcgis.portal.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Optional;

// The portal's web server: the pid file under its home names its process
public class TomcatUtil {
    private static Optional<ProcessHandle> process(String home) throws IOException {
        File pidFile = new File(home, "server.pid");
        if (!pidFile.exists()) {
            return Optional.empty();
        }
        return ProcessHandle.of(Long.parseLong(Files.readString(pidFile.toPath()).trim()));
    }

    public static boolean isServerRunning(String home) throws IOException {
        return process(home).map(ProcessHandle::isAlive).orElse(false);
    }

    public static void stopServer(String home) throws IOException {
        process(home).ifPresent(ProcessHandle::destroy);
    }
}
