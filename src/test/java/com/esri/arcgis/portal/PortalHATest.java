/*
 * Checks PortalHA's command-line handling and two of its helpers. runMain calls main in this JVM
 * with System.out captured and System.in empty, so printed text can be compared. The
 * unknown-option test starts a child JVM instead, because it checks the exit status. The other
 * tests use a temporary properties file for HAProperties and a temporary portal.home for the
 * constructor.
 */
package com.esri.arcgis.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.SiteNotInitializedException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PortalHATest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * System.out and System.in are restored in finally, so a main that throws leaves later tests
     * unaffected.
     */
    private static String runMain(String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        InputStream in = System.in;
        // main closes its Scanner, and with it System.in
        System.setIn(new ByteArrayInputStream(new byte[0]));
        // Autoflush pushes each print into the buffer, and the charset matches the UTF-8 decoding
        // of the buffer when it is returned.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            PortalHA.main(args);
        } finally {
            System.setOut(original);
            System.setIn(in);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void noArgumentsPrintsUsage() throws Exception {
        String usage = runMain();
        assertFalse(usage.isEmpty());
        assertFalse(usage.contains(Messages.INVALID_PARAMETER.getMessage()));
    }

    @Test
    public void plainWordPrintsInvalidParameterThenUsage() throws Exception {
        String lf = System.lineSeparator();
        // A bare word must print a line break, the invalid-parameter message, another line break,
        // then exactly the no-argument usage text.
        assertEquals(lf + Messages.INVALID_PARAMETER.getMessage() + lf + runMain(), runMain("status"));
    }

    @Test
    public void unknownOptionExitsWith255() throws Exception {
        // A child JVM with the same java binary and class path is used, since exiting with a
        // status would end this JVM; stderr is merged so the message is found on either stream.
        Process process = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), PortalHA.class.getName(), "-status")
                .redirectErrorStream(true).start();
        // Reading everything before waitFor keeps the child from stalling on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(255, process.waitFor());
        assertTrue(output, output.contains("Unrecognized option: -status"));
    }

    @Test
    public void haPropertiesSetsAndGetsInTheSiteFile() throws Exception {
        File file = temp.newFile("site.properties");
        Files.writeString(file.toPath(), "# site\nkept=1\nchanged=old\n");
        HAProperties.setHaconfig(file.getPath());
        // Overwriting one key must keep the others, and an absent key raises PortalException
        // instead of giving null.
        HAProperties.setProperty("changed", "new");
        assertEquals("new", HAProperties.getProperty("changed"));
        assertEquals("1", HAProperties.getProperty("kept"));
        assertThrows(PortalException.class, () -> HAProperties.getProperty("absent"));

        // With no file behind the path, both reads and writes raise PortalException.
        HAProperties.setHaconfig(new File(temp.getRoot(), "missing.properties").getPath());
        assertThrows(PortalException.class, () -> HAProperties.getProperty("kept"));
        assertThrows(PortalException.class, () -> HAProperties.setProperty("kept", "2"));
    }

    @Test
    public void httpUtilGetsTheHostOfAUrl() {
        assertEquals("lb.example.test", HttpUtil.getHost("http://lb.example.test:8080/portal"));
        assertNull(HttpUtil.getHost(null));
        assertNull(HttpUtil.getHost("not a url"));
    }

    @Test
    public void siteNotSetUpStopsEveryJob() {
        String home = System.getProperty("portal.home");
        // An empty folder as portal.home holds no site configuration.
        System.setProperty("portal.home", temp.getRoot().getPath());
        try {
            assertThrows(SiteNotInitializedException.class, PortalHA::new);
        } finally {
            // Clear rather than set when it was unset, as System.setProperty rejects a null value.
            if (home == null) {
                System.clearProperty("portal.home");
            } else {
                System.setProperty("portal.home", home);
            }
        }
    }
}
