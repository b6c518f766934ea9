/*
 * Checks two IOUtils file helpers on POSIX permissions in a temporary folder: the config-file
 * check accepts owner read-write with group read, rejects any other-read bit and fails on a
 * missing file; the secure-file writer replaces an existing file with owner-only read-write and
 * leaves no other file behind.
 */
package dcv.sm.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IOUtilsTest {

    @TempDir
    Path mDir;

    @Test
    void configFileMustBeReadableByOwnerAndGroupOnly() throws IOException {
        final Path file = Files.createFile(mDir.resolve("broker.properties"));

        // rw-r----- passes; only adding read for others, on the next change, makes the check throw
        // IllegalStateException.
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-r-----"));
        IOUtils.checkConfigFilePermissions(file);

        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-r--r--"));
        assertThrows(IllegalStateException.class, () -> IOUtils.checkConfigFilePermissions(file));
        // A missing file gives some RuntimeException, not necessarily the IllegalStateException
        // above.
        assertThrows(RuntimeException.class, () -> IOUtils.checkConfigFilePermissions(mDir.resolve("missing")));
    }

    @Test
    void secureFileReplacesTheOldOneReadableByOwnerOnly() throws IOException {
        final Path file = mDir.resolve("key.pem");
        Files.writeString(file, "old");

        // The existing file holding old must be replaced by the new bytes.
        IOUtils.createSecureFileDeleteIfExists(file, "new".getBytes(), mDir);

        assertArrayEquals("new".getBytes(), Files.readAllBytes(file));
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
        // Exactly one entry left in the folder shows that no leftover temporary file remains next
        // to the replaced one.
        try (var files = Files.list(mDir)) {
            assertEquals(1, files.count());
        }
    }
}
