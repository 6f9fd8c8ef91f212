// Stand-in for the portal server's library: a small replacement, not its code.
package com.esri.arcgis.portal.util;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.util.List;

// Runs the PostgreSQL programs under dbHome/bin; pg_ctl finds the server by its data folder
public class PostgresUtil {
    private static int pgCtl(String dbHome, String dataDir, String... args) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(dbHome + File.separator + "bin" + File.separator + "pg_ctl");
        builder.command().addAll(List.of(args));
        builder.command().addAll(List.of("-D", dataDir));
        return builder.redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD).start().waitFor();
    }

    public static boolean isServerRunning(String dbHome, String dataDir, int port)
            throws IOException, InterruptedException {
        return pgCtl(dbHome, dataDir, "status") == 0;
    }

    public static void stopServer(String dbHome, String dataDir, int port) throws IOException, InterruptedException {
        pgCtl(dbHome, dataDir, "stop", "-m", "fast", "-w");
    }
}
