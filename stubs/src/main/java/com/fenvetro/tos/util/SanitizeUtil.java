/* Stand-in for the maker's outside library com.fenvetro.tos.util: checks of caller-supplied paths. */
package com.fenvetro.tos.util;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class SanitizeUtil {

    /**
     * Returns the normalised path; throws IOException for a null or blank path, one that is not a
     * valid path, or one with a ".." segment (path traversal).
     */
    public static Path ensureSafeFilePath(String path) throws IOException {
        if (path == null || path.trim().isEmpty())
            throw new IOException("empty file path");
        Path p;
        try {
            p = Paths.get(path);
        } catch (InvalidPathException e) {
            throw new IOException("invalid file path: " + path, e);
        }
        for (Path segment : p) {
            if ("..".equals(segment.toString()))
                throw new IOException("unsafe file path: " + path);
        }
        return p.normalize();
    }
}
