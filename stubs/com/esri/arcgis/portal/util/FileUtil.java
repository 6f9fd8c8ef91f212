// Stand-in for the portal server's library: a small replacement, not its code.
package com.esri.arcgis.portal.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Stream;

public class FileUtil {
    public static void copyFile(String src, String dst, boolean overwrite) throws IOException {
        if (overwrite || !new File(dst).exists()) {
            Files.copy(Path.of(src), Path.of(dst), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static boolean canWrite(String path) {
        return Files.isWritable(Path.of(path));
    }

    public static boolean deleteDir(String path) throws IOException {
        if (new File(path).exists()) {
            try (Stream<Path> tree = Files.walk(Path.of(path))) {
                tree.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        return !new File(path).exists();
    }

    public static void copyDir(String src, String dst, boolean overwrite) throws IOException {
        Path from = Path.of(src);
        try (Stream<Path> tree = Files.walk(from)) {
            for (Path p : (Iterable<Path>) tree::iterator) {
                Path to = Path.of(dst).resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    copyFile(p.toString(), to.toString(), overwrite);
                }
            }
        }
    }

    // mode is written as its octal digits: 700 for rwx------
    public static void chmod(String path, int mode) throws IOException {
        int bits = Integer.parseInt(String.valueOf(mode), 8);
        PosixFilePermission[] all = PosixFilePermission.values();
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        for (int i = 0; i < all.length; i++) {
            if ((bits & (1 << (all.length - 1 - i))) != 0) {
                permissions.add(all[i]);
            }
        }
        Files.setPosixFilePermissions(Path.of(path), permissions);
    }
}
