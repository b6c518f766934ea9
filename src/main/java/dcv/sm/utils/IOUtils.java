package dcv.sm.utils;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class IOUtils {

    private IOUtils() {
        // NOOP
    }

    private static final String CONFIG_FILE_PERMISSIONS = "rw-r-----";

    private static final Set<PosixFilePermission> FILE_PERMISSIONS = ImmutableSet.of(
            PosixFilePermission.OWNER_WRITE,
            PosixFilePermission.OWNER_READ
    );

    private static final FileAttribute<Set<PosixFilePermission>> PERMISSIONS
        = PosixFilePermissions.asFileAttribute(FILE_PERMISSIONS);


    public static void checkConfigFilePermissions(final Path configFilePath) {

        try {
            Set<PosixFilePermission> configFilePermissionsSet = Files.getPosixFilePermissions(configFilePath);
            String configFilePermissions = PosixFilePermissions.toString(configFilePermissionsSet);

            checkState(CONFIG_FILE_PERMISSIONS.equals(configFilePermissions),
                    "Permissions issue: the config file " + configFilePath + " does not have the right permissions. " +
                    "Expected: " + CONFIG_FILE_PERMISSIONS + ", actual: " + configFilePermissions + "."
            );
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Creates a temporary file inside tempFolder with restrictive permissions (read/write by user only) and
     * moves this temporary file into the final file, atomically if possible. If the final file exists,
     * it is replaced.
     *
     * @param path the final path of the file
     * @param bytes the content of the file
     * @param tempFolder the temporary folder in which the temporary file is created
     */
    public static void createSecureFileDeleteIfExists(final Path path, final byte[] bytes, final Path tempFolder) {

        checkArgument(path != null, "path is null.");
        checkArgument(bytes != null, "bytes is null.");
        checkArgument(tempFolder != null, "tempFolder is null.");

        String filename = "unknown";

        Path filenamePath = path.getFileName();
        if (filenamePath != null) {
            filename = filenamePath.toString();
        }

        String tempFilenamePrefix = filename + ".";

        // First, create a temp file with the right permissions and desired content
        Path tempPath = createTempFile(tempFilenamePrefix, bytes, tempFolder);

        // Then, try to make an atomic move for the file from the temporary folder to its final location
        boolean atomicMoveSuccess = atomicMove(tempPath, path);

        if (!atomicMoveSuccess) {
            // If the atomic move was not possible, try a non-atomic move
            nonAtomicMove(tempPath, path);
        }
    }

    private static Path createTempFile(String tempFilenamePrefix, byte[] bytes, Path tempFolder) {

        String tmpFileNameSuffix = ".tmp";
        Path tempPath = null;

        try {
            // First, create a secure temp file (600 permissions)
            tempPath = Files.createTempFile(tempFolder, tempFilenamePrefix, tmpFileNameSuffix, PERMISSIONS);
            // Second, write the temp file content
            Files.write(tempPath, bytes, StandardOpenOption.WRITE);
            log.debug("Created temp file {}.", tempPath);
            return tempPath;
        } catch (IOException ioe) {
            // If a temp file was created at tempPath, try to delete it
            if (tempPath != null) {
                try {
                    Files.deleteIfExists(tempPath);
                } catch (Exception e) {
                    log.error("An error occurred while deleting temp file {}: {}.", tempPath, e.getMessage());
                }
            }
            throw new RuntimeException(ioe);
        }
    }

    @VisibleForTesting
    static void nonAtomicMove(Path source, Path target) {
        // Try to make a simple move, with no guarantee to be atomic
        try {
            Files.deleteIfExists(target);
            Files.move(source, target);
            // Reset file permission
            Files.setPosixFilePermissions(target, FILE_PERMISSIONS);
            log.debug("Made non-atomic move from {} to {}.", source, target);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @VisibleForTesting
    static boolean atomicMove(Path source, Path target) {
        // Try to make an atomic move: if Files.move returns, the move was atomic.
        try {
            boolean existed = Files.exists(target);
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
            // Reset file permission: we are not sure that the target file has the right permissions.
            Files.setPosixFilePermissions(target, FILE_PERMISSIONS);

            log.debug("Made atomic move from {} to {} which existed {}.", source, target, existed);
            return true;
        } catch (IOException e) {
            log.debug("Could not make atomic move: " + e.getMessage());
            return false;
        }
    }

}
