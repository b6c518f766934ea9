/*
 * Creates, persists, validates and deactivates software statements, which are handed to callers as
 * Base64-encoded JSON strings. Each statement is kept in two places: in SoftwareStatementDao, and
 * as a JSON file named after its id in the configured software statements folder. Each change is
 * followed by a publish on the SoftwareStatementUpdateTopic topic. loadSoftwareStatements first
 * writes every DAO entry to disk, then reads every file in the folder back into the DAO, and
 * finally makes sure a fixed default statement is in both stores. validate and
 * deactivateSoftwareStatement decode the string only to get its id, then decide from the DAO's
 * stored record.
 */
package dcv.sm.oauth2;

import static com.google.common.base.Preconditions.checkArgument;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.common.annotations.VisibleForTesting;

import dcv.sm.BrokerConfiguration;
import dcv.sm.dao.SoftwareStatementDao;
import dcv.sm.exceptions.SoftwareStatementInvalidException;
import dcv.sm.messaging.Topic;
import dcv.sm.model.SoftwareStatement;
import dcv.sm.utils.IOUtils;
import dcv.sm.utils.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Base64;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class SoftwareStatementManager {
    /**
     * Epoch seconds used as the issued-at of the default statement, so getDefaultSoftwareStatement
     * builds an identical object on every call.
     */
    private static final int DEFAULT_ISSUED_AT = 1599495702;

    /**
     * Id of the default statement; loadSoftwareStatements compares each file's id with it to
     * decide whether the default still has to be stored.
     */
    private static final String DEFAULT_ID = "3419532c-5e7c-4e7a-b61e-fac84962fc79";

    /**
     * Client version of the default statement only; newly generated statements take the broker
     * version instead.
     */
    private static final String DEFAULT_CLIENT_VERSION = "2020.2";

    /**
     * Client name shared by generated statements and the default statement.
     */
    private static final String CLIENT_NAME = "DCV Session Manager Agent";

    private final BrokerConfiguration mBrokerConfiguration;

    private final SoftwareStatementDao mSoftwareStatementDao;

    private final Topic mTopic;

    /**
     * Constructs the software statement manager.
     *
     * @param brokerConfiguration    the configuration
     * @param softwareStatementDao   the software statement dao
     * @param topic                  the topic
     */
    @Inject
    public SoftwareStatementManager(
            final BrokerConfiguration brokerConfiguration,
            final SoftwareStatementDao softwareStatementDao,
            final Topic topic) {
        // Guava's checkArgument throws IllegalArgumentException, so a missing dependency fails at
        // construction rather than on first use.
        checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
        checkArgument(softwareStatementDao != null, "softwareStatementDao is null.");
        checkArgument(topic != null, "topic is null.");
        mBrokerConfiguration = brokerConfiguration;
        mSoftwareStatementDao = softwareStatementDao;
        mTopic = topic;
    }

    /**
     * Generates new software statement.
     *
     * @return the new software statement string
     */
    public String generateAndRegisterNewSoftwareStatement() {
        // A random UUID, so each call yields a new id and therefore a new file name that does not
        // overwrite an existing statement.
        final String id = generateId();

        final String version = mBrokerConfiguration.getBrokerVersion();

        // create new software statement
        final SoftwareStatement softwareStatement = new SoftwareStatement();
        softwareStatement.setActive(true);
        softwareStatement.setClientName(CLIENT_NAME);
        softwareStatement.setClientVersion(version);
        softwareStatement.setId(id);
        // Issued-at is the current time, unlike the default statement's fixed value.
        softwareStatement.setIssuedAt(Instant.now());

        // store software statement on file
        writeSoftwareStatementOnDisk(softwareStatement);

        // store software statement on database
        writeSoftwareStatementOnDb(softwareStatement);

        // notify cluster
        notifyCluster();

        // The disk write runs first, so if it throws, nothing reaches the DAO and no cluster
        // message is sent; the returned token carries active as null (see toString).
        return toString(softwareStatement);
    }

    /**
     * The message payload is a fixed text with no id, so it only signals that some statement
     * changed.
     */
    private void notifyCluster() {
        mTopic.publish(
                "SoftwareStatementUpdateTopic",
                "software statements update."
        );
        log.info("Cluster notified of software statements update on topic {}.",
                "SoftwareStatementUpdateTopic");
    }

    /**
     * Convert the object to a base64 string.
     *
     * @param softwareStatement the software statement
     * @return the software statement base64
     */
    public String toString(final SoftwareStatement softwareStatement) {
        // just for sure remove the active field
        final SoftwareStatement copySoftwareStatement = new SoftwareStatement(softwareStatement);
        // Set on the new object, so the caller's instance keeps its flag; the token therefore
        // never carries the real active value, and validity is always read from the stored record.
        copySoftwareStatement.setActive(null);
        String str = JsonUtils.toJsonString(copySoftwareStatement);
        byte[] bytes = str.getBytes(UTF_8);
        // The UTF-8 bytes of the JSON are encoded with the standard Base64 alphabet; fromString
        // reverses the same three steps in the opposite order.
        return Base64.getEncoder().encodeToString(bytes);
    }

    @VisibleForTesting
    SoftwareStatement fromString(final String str) {
        // Input that is not valid standard Base64 throws IllegalArgumentException; validate
        // catches it, but deactivateSoftwareStatement lets it propagate.
        byte[] bytes = Base64.getDecoder().decode(str);
        String jsonStr = new String(bytes, UTF_8);
        return JsonUtils.toObject(jsonStr, SoftwareStatement.class);
    }

    private void writeSoftwareStatementOnDb(final SoftwareStatement softwareStatement) {
        // Used both for new statements and to store the changed record in
        // deactivateSoftwareStatement.
        mSoftwareStatementDao.add(softwareStatement);
    }

    private Path pathForId(final String id) {
        // For example, a folder named ss and id abc give ss/abc.json, so there is one file per id
        // and rewriting a statement targets the same file.
        return Paths.get(mBrokerConfiguration.getSoftwareStatementsPath().toString(), id + ".json");
    }

    @VisibleForTesting
    void writeSoftwareStatementOnDisk(final SoftwareStatement softwareStatement) {
        // The folder is created before the id check, so even a statement that is then rejected can
        // leave an empty folder behind.
        createSoftwareStatementsFolder();

        // if software statement has not the id, exception
        if (StringUtils.isBlank(softwareStatement.getId())) {
            // Without this check, a blank id would map to a file named only .json.
            throw new SoftwareStatementInvalidException(
                    "Cannot store software statement " + softwareStatement);
        }

        // build the software statement path
        final Path destPath = pathForId(softwareStatement.getId());

        // The whole object, including active, is serialized here, unlike in toString, so the file
        // keeps the active flag that loadSoftwareStatements reads back.
        final String softwareStatementJson = JsonUtils.toJsonString(softwareStatement);

        // Deactivation and syncFromCacheToDisk rewrite an id's file through this same call, with
        // the configured temp folder passed along.
        IOUtils.createSecureFileDeleteIfExists(
                destPath,
                softwareStatementJson.getBytes(UTF_8),
                mBrokerConfiguration.getTempFolderPath());
    }

    private String generateId() {
        return UUID.randomUUID().toString();
    }

    private void createSoftwareStatementsFolder() {
        // Files.notExists also returns false when existence cannot be determined, and in that case
        // no mkdirs is attempted.
        if (Files.notExists(mBrokerConfiguration.getSoftwareStatementsPath())) {
            // mkdirs also creates missing parent folders; a false result stops the write with a
            // RuntimeException.
            final boolean created = mBrokerConfiguration.getSoftwareStatementsPath().toFile().mkdirs();
            if (!created) {
                throw new RuntimeException("Could not create folder "
                        + mBrokerConfiguration.getSoftwareStatementsPath());
            }
        }
    }

    /**
     * Validate a software statement.
     *
     * @param softwareStatementStr the software statement string
     * @return true if the software statement is valid
     */
    public boolean validate(final String softwareStatementStr) {
        // A blank argument throws instead of returning false; every failure after this point
        // returns false.
        checkArgument(StringUtils.isNotBlank(softwareStatementStr), "softwareStatementStr is blank");
        try {
            // obtain software statement object
            final SoftwareStatement providedSoftwareStatement = fromString(softwareStatementStr);
            // Only the decoded id is used; the token's name, version and issued-at are never
            // compared with the stored record.
            if (providedSoftwareStatement.getId() == null) {
                log.debug("Software statement does not have the id.");
                return false;
            }
            // search on db
            final Optional<SoftwareStatement> knownSoftwareStatement = mSoftwareStatementDao.get(
                    providedSoftwareStatement.getId()
            );
            // Valid only when the DAO knows the id and its stored record is active; an unknown id
            // or a deactivated statement returns false.
            if (knownSoftwareStatement.isPresent()
                    && knownSoftwareStatement.get().isActive()) {
                // found software statement for id, and is active
                return true;
            }
            log.debug("Software statement {} not valid.", providedSoftwareStatement);
            return false;
        } catch (Exception e) {
            // Any exception from decoding, JSON parsing or the DAO lookup counts as invalid,
            // logged at info with its stack trace.
            log.info("Could not validate software statement.", e);
            return false;
        }
    }

    /**
     * Deactivate a software statement.
     *
     * @param softwareStatementStr the software statement string
     * @return true if the software statement was deactivated
     */
    public boolean deactivateSoftwareStatement(final String softwareStatementStr) {
        // A blank argument throws IllegalArgumentException, as in validate.
        checkArgument(StringUtils.isNotBlank(softwareStatementStr), "softwareStatementStr is blank");
        log.info("Deactivating software statement {}.", softwareStatementStr);
        // obtain software statement object
        final SoftwareStatement providedSoftwareStatement = fromString(softwareStatementStr);
        // Unlike validate, there is no try/catch here, so a malformed string throws to the caller
        // instead of returning false.
        if (providedSoftwareStatement.getId() == null) {
            log.debug("Software statement does not have the id.");
            return false;
        }
        // search on db
        final Optional<SoftwareStatement> knownSoftwareStatementOpt = mSoftwareStatementDao.get(
                providedSoftwareStatement.getId()
        );
        // An unknown id returns false, and nothing is written or published.
        if (!knownSoftwareStatementOpt.isPresent()) {
            log.info("No software statement found for id: {}.", providedSoftwareStatement.getId());
            return false;
        }
        final SoftwareStatement softwareStatement = knownSoftwareStatementOpt.get();

        // The DAO's own record is changed, then stored back through add and rewritten on disk, so
        // both stores hold it as inactive; an already inactive statement is rewritten the same way
        // and still returns true.
        softwareStatement.setActive(false);

        // update on db
        writeSoftwareStatementOnDb(softwareStatement);

        // update on file
        writeSoftwareStatementOnDisk(softwareStatement);

        // notify cluster
        notifyCluster();

        log.info("Software statement {} deactivated.", softwareStatementStr);

        return true;
    }

    /**
     * Returns software statements.
     *
     * @return the collection of software statements
     */
    public Collection<SoftwareStatement> getSoftwareStatements() {
        // The folder is reloaded on every call before the DAO is read, so files present on disk
        // are merged in first.
        loadSoftwareStatements();
        return mSoftwareStatementDao.getAll();
    }

    @VisibleForTesting
    SoftwareStatement loadSoftwareStatementFromDisk(Path path) {
        final byte[] bytes;
        try {
            // The IOException is rethrown unchecked, so one unreadable file aborts the whole
            // loadSoftwareStatements loop.
            bytes = Files.readAllBytes(path);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        final String softwareStatementJson = new String(bytes, StandardCharsets.UTF_8);
        return JsonUtils.toObject(softwareStatementJson, SoftwareStatement.class);
    }

    /**
     * Load software statements.
     */
    public void loadSoftwareStatements() {
        // The sync below runs first, so every DAO entry is on disk before the folder is read, and
        // it creates the folder if the DAO holds anything.
        log.info("Loading software statements.");

        // first of all, sync on file what we have on cache
        syncFromCacheToDisk();

        final File path = mBrokerConfiguration.getSoftwareStatementsPath().toFile();
        if (!path.exists()) {
            log.info("No software statements found.");
            return;
        }
        final File[] softwareStatementFiles = path.listFiles();
        // listFiles returns null when the path is not a directory or an I/O error occurs.
        if (softwareStatementFiles == null) {
            log.info("No software statements found.");
            return;
        }
        // Built once and used both for the id comparison and, if it is not found on disk, for
        // storing.
        final SoftwareStatement defaultSoftwareStatement = getDefaultSoftwareStatement();
        boolean defaultSoftwareStatementIsOnDisk = false;
        int count = 0;
        for (File file : softwareStatementFiles) {
            // Subfolders are skipped; any regular file is parsed as JSON whatever its extension.
            if (file.isFile()) {
                final SoftwareStatement softwareStatement = loadSoftwareStatementFromDisk(file.toPath());
                if (StringUtils.isNotBlank(softwareStatement.getId())) {
                    // Because the sync above has already written every DAO entry to disk, the
                    // files read here include the DAO's own state.
                    mSoftwareStatementDao.addIfAbsent(softwareStatement);
                    // check if it is the default software statement
                    if (softwareStatement.getId().equals(defaultSoftwareStatement.getId())) {
                        defaultSoftwareStatementIsOnDisk = true;
                    }
                } else {
                    log.warn("Software statement {} is invalid.", softwareStatement);
                }
                log.info("Loaded software statement {}/{}/{}/{}.",
                        softwareStatement.getId(),
                        softwareStatement.getClientName(),
                        softwareStatement.getClientVersion(),
                        softwareStatement.isActive()
                );
                // The count also includes files with a blank id, which are logged as invalid but
                // not added to the DAO.
                count++;
            }
        }
        // For example, with an empty DAO and an empty folder, the load ends with only the default
        // statement, stored in the DAO and written as its id plus .json.
        if (!defaultSoftwareStatementIsOnDisk) {
            // if default software statement has not been loaded from disk,
            // add it to cache and to disk
            boolean added = mSoftwareStatementDao.addIfAbsent(defaultSoftwareStatement);
            log.info("Software statement added to cache: {}.", added);

            // The file is always written from the fixed default values, with active true.
            writeSoftwareStatementOnDisk(defaultSoftwareStatement);
            log.info("Default software statement written on disk: {}.",
                    toString(defaultSoftwareStatement));
        }
        log.info("Loaded {} software statement/s.", count);
    }

    /**
     * Write all the software statements from cache to disk.
     */
    public void syncFromCacheToDisk() {
        log.info("About to sync software statements from cache to disk.");
        int count = 0;
        // Every DAO entry is rewritten, even those already on disk; an entry with a blank id
        // throws and stops the sync and the load that calls it.
        for (SoftwareStatement softwareStatement : mSoftwareStatementDao.getAll()) {
            writeSoftwareStatementOnDisk(softwareStatement);
            count++;
        }
        log.info("Software statements synced from cache to disk: {}.", count);
    }

    private SoftwareStatement getDefaultSoftwareStatement() {
        // Each call returns a new object with the same fixed values.
        final SoftwareStatement softwareStatement = new SoftwareStatement();
        softwareStatement.setActive(true);
        softwareStatement.setClientName(CLIENT_NAME);
        softwareStatement.setClientVersion(DEFAULT_CLIENT_VERSION);
        softwareStatement.setId(DEFAULT_ID);
        softwareStatement.setIssuedAt(Instant.ofEpochSecond(DEFAULT_ISSUED_AT));
        return softwareStatement;
    }
}
