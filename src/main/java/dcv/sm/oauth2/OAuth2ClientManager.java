/*
 * Manages OAuth2 client credentials across three stores: one JSON file per client under the
 * clients folder, the DAO, and a cluster notification topic. Creating a client generates a random
 * id and password, hashes the password with SHA-256, writes the client to disk and to the DAO
 * without its clear password, then publishes on the notification topic. Only the returned object
 * carries the clear password. Validation looks the client up in the DAO and compares hashes.
 * Loading first writes every DAO client to disk, then reads every non-empty file in the folder
 * back into the DAO.
 */
package dcv.sm.oauth2;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import dcv.sm.dao.OAuth2ClientDao;
import dcv.sm.messaging.Topic;
import dcv.sm.model.OAuth2Client;
import dcv.sm.utils.IOUtils;
import dcv.sm.utils.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jboss.resteasy.util.Base64;

import static java.nio.charset.StandardCharsets.UTF_8;

@Slf4j
public class OAuth2ClientManager {

    /**
     * Folder holding one <id>.json file per client; created on first write if it is missing.
     */
    private final Path mClientsPath;

    /**
     * Passed to IOUtils.createSecureFileDeleteIfExists on every client file write.
     */
    private final Path mTempFolderPath;

    private final OAuth2ClientDao mOAuth2ClientDao;

    /**
     * Topic name published to after a client is created or deactivated; must not be blank.
     */
    private final String mNotificationTopic;
    private final Topic mTopic;

    public OAuth2ClientManager(Path clientsPath,
                               Path tempFolderPath,
                               OAuth2ClientDao oAuth2ClientDao,
                               Topic topic,
                               String notificationTopic) {
        Preconditions.checkArgument(clientsPath != null, "clientsPath is null.");
        Preconditions.checkArgument(tempFolderPath != null, "tempFolderPath is null.");
        Preconditions.checkArgument(oAuth2ClientDao != null, "oAuth2ClientDao is null.");
        Preconditions.checkArgument(topic != null, "topic is null.");
        Preconditions.checkArgument(StringUtils.isNotBlank(notificationTopic), "notificationTopic is blank.");

        mClientsPath = clientsPath;
        mTempFolderPath = tempFolderPath;
        mOAuth2ClientDao = oAuth2ClientDao;
        mTopic = topic;
        mNotificationTopic = notificationTopic;
    }

    /**
     * Registers a client with no software statement and no server id; both stay null on the stored
     * client.
     */
    public OAuth2Client generateAndRegisterNewClient(String clientName) {

        Preconditions.checkArgument(StringUtils.isNotBlank(clientName), "clientName is null.");

        return generateAndRegisterNewClientWorker(clientName, null, null);
    }

    /**
     * Counts DAO clients whose dcvServerId equals the given id; clients with a null server id
     * never match because equals is called on the argument.
     */
    public long clientCountForDcvServerId(String dcvServerId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(dcvServerId), "dcvServerId is blank.");

        return mOAuth2ClientDao.getClients().stream().filter(client -> dcvServerId.equals(client.getDcvServerId())).count();
    }

    /**
     * Like the one-argument overload, but all three values must be non-blank and are stored on the
     * client.
     */
    public OAuth2Client generateAndRegisterNewClient(String clientName, String softwareStatement, String dcvServerId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(clientName), "clientName is null.");
        Preconditions.checkArgument(StringUtils.isNotBlank(softwareStatement), "softwareStatement is blank.");
        Preconditions.checkArgument(StringUtils.isNotBlank(dcvServerId), "dcvServerId is blank.");

        return generateAndRegisterNewClientWorker(clientName, softwareStatement, dcvServerId);
    }

    @VisibleForTesting
    OAuth2Client generateAndRegisterNewClientWorker(String clientName, String softwareStatement, String dcvServerId) {
        String id = generateId();
        String clearPassword = generatePassword();

        String hashedPassword = hashPassword(clearPassword);

        OAuth2Client client = new OAuth2Client(clientName, id, hashedPassword, clearPassword);
        client.setSoftwareStatement(softwareStatement);
        client.setDcvServerId(dcvServerId);
        client.setCreationTimestamp(System.currentTimeMillis());

        writeClientOnDisk(client);
        writeClientOnDb(client);

        notifyCluster();

        return client;
    }

    private void notifyCluster() {
        mTopic.publish(mNotificationTopic, "oauth2 clients update.");
        log.info("Cluster notified of oauth2 client update on topic {}.", mNotificationTopic);
    }

    private void writeClientOnDb(OAuth2Client client) {

        // we want to save the hashed password, we don't want to save the clear password.
        OAuth2Client copyClient = new OAuth2Client(client);
        // Cleared on a copy so the caller's object keeps its clear password.
        copyClient.setClearPassword(null);
        mOAuth2ClientDao.addClient(copyClient);
    }

    private void deleteClientFromDb(String clientId) {
        mOAuth2ClientDao.remove(clientId);
    }

    /**
     * Builds <clientsPath>/<id>.json; for example, id abc under /var/clients gives
     * /var/clients/abc.json.
     */
    private Path pathForClientId(String id) {
        return Paths.get(mClientsPath.toString(), id + ".json");
    }

    @VisibleForTesting
    void writeClientOnDisk(OAuth2Client client) {
        createClientsFolder();

        // save clear password
        String clearPassword = client.getClearPassword();
        client.setClearPassword(null);

        Path destPath = pathForClientId(client.getId());

        String clientJson = JsonUtils.toJsonString(client);

        // Any existing file for this id is replaced.
        IOUtils.createSecureFileDeleteIfExists(destPath,
                clientJson.getBytes(UTF_8),
                mTempFolderPath);

        // restore clear password
        client.setClearPassword(clearPassword);
    }

    /**
     * Removing a file that does not exist is not an error; other I/O failures are rethrown
     * unchecked.
     */
    public void deleteClientFromDisk(String clientId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(clientId), "clientId is blank.");

        Path destPath = pathForClientId(clientId);

        try {
            Files.deleteIfExists(destPath);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes the DAO entry and publishes the id on a fixed delete topic rather than the
     * notification topic; the JSON file on disk is left as it is here.
     */
    public void deleteClient(String clientId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(clientId), "clientId is blank.");

        deleteClientFromDb(clientId);

        mTopic.publish("AgentOAuth2ClientDeleteTopic", clientId);
    }

    private String generateId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Base64 of a random UUID's UTF-8 text, so 36 characters encode to a 48-character password.
     */
    private String generatePassword() {
        byte[] bytes = UUID.randomUUID().toString().getBytes(UTF_8);

        return org.jboss.resteasy.util.Base64.encodeBytes(bytes);
    }

    @VisibleForTesting
    String hashPassword(String clearPassword) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        byte[] bytes = digest.digest(clearPassword.getBytes(UTF_8));

        return Base64.encodeBytes(bytes);
    }

    /**
     * mkdirs also creates missing parent folders; a false result throws.
     */
    private void createClientsFolder() {
        if (Files.notExists(mClientsPath)) {

            boolean created = mClientsPath.toFile().mkdirs();
            if (!created) {
                throw new RuntimeException("Could not create folder " + mClientsPath);
            }
        }
    }

    /**
     * Returns false for an unknown id, a deactivated client, or a password whose hash differs from
     * the stored one.
     */
    public boolean validate(String clientId, String clientPassword) {
        Preconditions.checkArgument(StringUtils.isNotBlank(clientId), "clientId is blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(clientPassword), "clientPassword is blank");

        Optional<OAuth2Client> clientOpt = mOAuth2ClientDao.get(clientId);
        if (!clientOpt.isPresent()) {
            log.info("Client not found for client {}.", clientId);
            return false;
        }

        OAuth2Client client = clientOpt.get();

        String hashedPassword = hashPassword(clientPassword);

        return client.isActive() && hashedPassword.equals(client.getHashedPassword());
    }

    /**
     * Mutates the passed object and stores a copy without the clear password in the DAO; the disk
     * file is not rewritten.
     */
    public void updateClientLastTokenTimestamp(OAuth2Client oAuth2Client, long lastTokenTimestamp) {
        Preconditions.checkArgument(oAuth2Client != null, "oAuth2Client is null.");

        Preconditions.checkArgument(StringUtils.isNotBlank(oAuth2Client.getId()), "oAuth2ClientId is blank.");

        oAuth2Client.setLastTokenTimestamp(lastTokenTimestamp);

        writeClientOnDb(oAuth2Client);
    }

    /**
     * Writes the DAO before the disk, then notifies the cluster; returns false without side
     * effects when the id is unknown.
     */
    public boolean deactivateClient(String clientId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(clientId), "clientId is blank");

        log.info("Deactivating client id {}.", clientId);

        Optional<OAuth2Client> clientOpt = mOAuth2ClientDao.get(clientId);
        if (!clientOpt.isPresent()) {
            log.info("No oauth2 client found for id: {}.", clientId);
            return false;
        }

        OAuth2Client client = clientOpt.get();
        client.setActive(false);

        writeClientOnDb(client);
        writeClientOnDisk(client);

        notifyCluster();

        log.info("Client id {} deactivated.", clientId);

        return true;
    }

    /**
     * Reloads from disk into the DAO on every call, so each call costs a full folder scan.
     */
    public Collection<OAuth2Client> getClients() {
        loadClients();
        return mOAuth2ClientDao.getClients();
    }

    /**
     * Delegates to the DAO's node-local view; unlike getClients it does not reload from disk.
     */
    public Collection<OAuth2Client> getLocalClients() {
        return mOAuth2ClientDao.getAllNodeLocal();
    }

    public Optional<OAuth2Client> getClientById(String clientId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(clientId), "clientId is blank");

        return mOAuth2ClientDao.get(clientId);
    }

    /**
     * Read failures become unchecked exceptions; the bytes are decoded as UTF-8 and parsed as
     * JSON.
     */
    @VisibleForTesting
    OAuth2Client loadClientFromDisk(Path clientPath) {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(clientPath);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        String clientJson = new String(bytes, StandardCharsets.UTF_8);

        return JsonUtils.toObject(clientJson, OAuth2Client.class);
    }

    public void loadClients() {
        log.info("Loading oauth2 clients.");

        // Writing DAO entries to disk first means clients present only in the DAO exist as files,
        // so the scan below reloads them along with any other files in the folder.
        syncFromCacheToDisk();

        File clientsPath = mClientsPath.toFile();
        if (!clientsPath.exists()) {
            log.info("No oauth2 clients found.");
            return;
        }

        // listFiles returns null when the path is not a folder or cannot be read.
        File[] clientFiles = clientsPath.listFiles();
        if (clientFiles == null) {
            log.info("No oauth2 clients found.");
            return;
        }

        int count = 0;
        for (File file : clientFiles) {
            // Subfolders are skipped, and zero-length files are skipped with a warning so they
            // never reach the JSON parse.
            if (file.isFile()) {

                if (file.length() == 0) {
                    log.warn("Client file {} is empty, skipping client loading", file.getName());
                    continue;
                }

                OAuth2Client client = loadClientFromDisk(file.toPath());
                mOAuth2ClientDao.addClient(client);

                log.info("Loaded client {}/{}.", client.getName(), client.getId());
                count++;
            }
        }

        log.info("Loaded {} oauth2 client/s.", count);
    }

    /**
     * Rewrites the file of every DAO client, replacing any existing one.
     */
    public void syncFromCacheToDisk() {
        log.info("About to sync clients from cache to disk.");
        int count = 0;
        for(OAuth2Client oAuth2Client : mOAuth2ClientDao.getClients()) {
            writeClientOnDisk(oAuth2Client);
            count++;
        }
        log.info("Clients synced from cache to disk: {}.", count);
    }
}
