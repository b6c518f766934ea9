/*
 * Reads and writes UTF-8 text files, reporting failures through an empty Optional or a false
 * result after logging instead of throwing; only null arguments raise an IllegalArgumentException.
 */
package dcv.sm.oauth2;

import static com.google.common.base.Preconditions.checkArgument;
import static java.nio.charset.StandardCharsets.UTF_8;

import dcv.sm.utils.IOUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class DiskUtils {

    private DiskUtils() {
        //Not called
    }


    public static Optional<String> readTextFileFromDisk(final Path path) {
        checkArgument(path != null, "path is null.");

        // A missing file returns empty without logging, so only real read errors reach the log.
        if (!path.toFile().exists())
            return Optional.empty();

        final byte[] bytes;
        try {
            bytes = Files.readAllBytes(path);
        } catch (final IOException e) {
            log.error("An error occurred while reading text file from disk from " + path, e);
            return Optional.empty();
        }

        return Optional.of(new String(bytes, UTF_8));
    }


    public static boolean writeTextOnDisk(final Path path, final String text,
                                          final Path tempFolder) {
        checkArgument(path != null, "path is null.");
        checkArgument(text != null, "text is null.");

        final Path parent = path.getParent();
        // A bare file name has no parent and skips directory creation; a failed mkdirs returns
        // false before anything is written.
        if (parent != null && !parent.toFile().exists()) {
            final boolean success = parent.toFile().mkdirs();
            if (!success)
                return false;
        }

        try {
            IOUtils.createSecureFileDeleteIfExists(path, text.getBytes(UTF_8), tempFolder);
            return true;
        } catch (final Exception e) {
            log.error("An error occurred while trying to create jwks file " + path, e);
            return false;
        }
    }
}
