/*
 * Loads, creates, renews, rotates and saves the broker's keys. Each kind of key lives in its own
 * DAO-backed Ignite cache shared by the cluster and is mirrored to DER files under the folders the
 * broker configuration names. At start the load methods fill the caches from disk and generate new
 * EC keys on the secp256r1 curve where none exist; these writes use add-if-absent, so brokers
 * starting together keep whichever key reached the cache first. Renewal and rotation write the new
 * keys back to disk and then announce them on a topic.
 */
package dcv.sm.oauth2;

import static dcv.sm.utils.StringConstants.AGENT_KEY_PAIR_DAO;
import static dcv.sm.utils.StringConstants.BROKER_AUTH_SERVER_KEYS_RENEWED_TOPIC;
import static dcv.sm.utils.StringConstants.CONNECT_SESSION_KEY_PAIR_DAO;
import static dcv.sm.utils.StringConstants.CONNECT_SESSION_ROTATION_TOPIC;
import static dcv.sm.utils.StringConstants.DESCRIBE_NEXT_TOKEN_KEY_PAIR_DAO;

import com.google.common.base.Preconditions;

import dcv.sm.BrokerConfiguration;
import dcv.sm.dao.AuthServerPublicKeyDao;
import dcv.sm.dao.BrokerAuthServerPrivateKeyDao;
import dcv.sm.dao.BrokerKeyPairDao;
import dcv.sm.exceptions.KeysManagerException;
import dcv.sm.messaging.Topic;
import dcv.sm.model.BrokerKeyPair;
import dcv.sm.model.BrokerPrivateKey;
import dcv.sm.model.BrokerPublicKey;
import dcv.sm.model.JWTAlgorithm;
import dcv.sm.utils.IOUtils;

import java.io.File;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps the keys of the broker: the key signing the OAuth2 API tokens, the authorization servers' public keys and
 * jwk urls, and the key pairs of the connect session, agent and describe next tokens. The keys live in the Ignite
 * caches, shared by the cluster, and are written to the broker data folders to be loaded again at the next start.
 */
@Slf4j
public class KeysManager {

    /**
     * The single key id under which both the API signing private key and its public key are
     * stored, so renewal replaces that pair instead of adding a new one.
     */
    private static final String BROKER_API_KID = "dcv-sm-api-key";
    private static final JWTAlgorithm KEYS_ALGORITHM = JWTAlgorithm.ES256;
    /**
     * The curve every generated key uses; it is the P-256 curve that the ES256 tag given to those
     * keys requires.
     */
    private static final String EC_CURVE = "secp256r1";
    /**
     * Cache keys of the two pairs kept for each kind of token; they also name the files on disk,
     * in-use.der and previous.der.
     */
    private static final String IN_USE_KEY_PAIR = "in-use";
    private static final String PREVIOUS_KEY_PAIR = "previous";
    private static final String KEY_FILE_EXTENSION = ".der";
    /**
     * Public key files are named kid_ALG.der; the name is split at its last separator, so a kid
     * may itself contain underscores.
     */
    private static final String PUB_KEY_FILE_SEPARATOR = "_";

    private final BrokerConfiguration mBrokerConfiguration;
    private final BrokerAuthServerPrivateKeyDao mBrokerAuthServerPrivateKeyDao;
    private final AuthServerPublicKeyDao mAuthServerPublicKeyDao;
    /**
     * Three DAOs of the same type, told apart by their injection names; each holds the in-use and
     * previous pairs of one kind of token.
     */
    private final BrokerKeyPairDao mConnectSessionKeyPairDao;
    private final BrokerKeyPairDao mAgentKeyPairDao;
    private final BrokerKeyPairDao mDescribeNextTokenKeyPairDao;
    private final OAuth2AuthServerJwksManager mOAuth2AuthServerJwksManager;
    private final Topic mTopic;
    private final KeysDiskLoader mKeysDiskLoader = new KeysDiskLoader();

    @Inject
    public KeysManager(final BrokerConfiguration brokerConfiguration,
                       final BrokerAuthServerPrivateKeyDao brokerAuthServerPrivateKeyDao,
                       final AuthServerPublicKeyDao authServerPublicKeyDao,
                       @Named(CONNECT_SESSION_KEY_PAIR_DAO) final BrokerKeyPairDao connectSessionKeyPairDao,
                       @Named(AGENT_KEY_PAIR_DAO) final BrokerKeyPairDao agentKeyPairDao,
                       @Named(DESCRIBE_NEXT_TOKEN_KEY_PAIR_DAO) final BrokerKeyPairDao describeNextTokenKeyPairDao,
                       final OAuth2AuthServerJwksManager oAuth2AuthServerJwksManager,
                       final Topic topic) {
        // Every collaborator is required, so a missing one fails at construction instead of at
        // first use.
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
        Preconditions.checkArgument(brokerAuthServerPrivateKeyDao != null, "brokerAuthServerPrivateKeyDao is null.");
        Preconditions.checkArgument(authServerPublicKeyDao != null, "authServerPublicKeyDao is null.");
        Preconditions.checkArgument(connectSessionKeyPairDao != null, "connectSessionKeyPairDao is null.");
        Preconditions.checkArgument(agentKeyPairDao != null, "agentKeyPairDao is null.");
        Preconditions.checkArgument(describeNextTokenKeyPairDao != null, "describeNextTokenKeyPairDao is null.");
        Preconditions.checkArgument(oAuth2AuthServerJwksManager != null, "oAuth2AuthServerJwksManager is null.");
        Preconditions.checkArgument(topic != null, "topic is null.");

        mBrokerConfiguration = brokerConfiguration;
        mBrokerAuthServerPrivateKeyDao = brokerAuthServerPrivateKeyDao;
        mAuthServerPublicKeyDao = authServerPublicKeyDao;
        mConnectSessionKeyPairDao = connectSessionKeyPairDao;
        mAgentKeyPairDao = agentKeyPairDao;
        mDescribeNextTokenKeyPairDao = describeNextTokenKeyPairDao;
        mOAuth2AuthServerJwksManager = oAuth2AuthServerJwksManager;
        mTopic = topic;
    }

    /**
     * Puts in cache the private key signing the OAuth2 API tokens: the one on disk, or a new one if there is none.
     * A key already in cache is kept.
     */
    public void loadBrokerAuthServerPrivateKey() {
        final Path privateKeyPath = mBrokerConfiguration.getDcvBrokerApiPrivateKeyFilePath();
        // A key file on disk takes priority over a new key, so a restarted broker goes on signing
        // with the key it had before.
        if (privateKeyPath.toFile().exists()) {
            log.info("Loading broker auth server private key from disk.");
            // If another broker already cached a key, that one stays and the key read here is
            // dropped. Only the private key is put here; its public key, saved as
            // dcv-sm-api-key_ES256.der among the public keys, comes back through
            // loadAuthServersPublicKeys.
            mBrokerAuthServerPrivateKeyDao.addIfAbsent(BROKER_API_KID,
                    (ECPrivateKey) mKeysDiskLoader.loadPrivateKey(privateKeyPath, KEYS_ALGORITHM));
            return;
        }
        final KeyPair keyPair = generateKeyPair();
        // The public key is stored only when this broker's private key was the one kept; otherwise
        // the whole new pair is dropped, so the cached private key is never paired with another
        // broker's public key.
        if (mBrokerAuthServerPrivateKeyDao.addIfAbsent(BROKER_API_KID, (ECPrivateKey) keyPair.getPrivate())) {
            mAuthServerPublicKeyDao.addPublicKey(BROKER_API_KID, KEYS_ALGORITHM, keyPair.getPublic());
            log.info("New broker auth server keys generated.");
        }
    }

    /**
     * Replaces the keys signing the OAuth2 API tokens and tells the other brokers.
     */
    public void renewBrokerAuthServerPrivateKey() {
        final KeyPair keyPair = generateKeyPair();
        // The private key is replaced first, then the public key, and the sync writes both to disk
        // so a restart reloads the renewed keys instead of the old files.
        mBrokerAuthServerPrivateKeyDao.add(BROKER_API_KID, (ECPrivateKey) keyPair.getPrivate());
        mAuthServerPublicKeyDao.addPublicKey(BROKER_API_KID, KEYS_ALGORITHM, keyPair.getPublic());
        syncBrokerAuthServerKeysFromCacheToDisk();
        // Published only after cache and disk both hold the new keys.
        mTopic.publish(BROKER_AUTH_SERVER_KEYS_RENEWED_TOPIC, "Broker auth server keys renewed.");
        log.info("Broker auth server keys renewed.");
    }

    /**
     * Writes whichever of the two keys is cached; a key missing from cache is skipped and leaves
     * its old file on disk.
     */
    public void syncBrokerAuthServerKeysFromCacheToDisk() {
        mBrokerAuthServerPrivateKeyDao.get(BROKER_API_KID).ifPresent(privateKey ->
                writeOnDisk(mBrokerConfiguration.getDcvBrokerApiPrivateKeyFilePath(), privateKey.getPrivateKey().getEncoded()));
        mAuthServerPublicKeyDao.getPublicKey(BROKER_API_KID, KEYS_ALGORITHM).ifPresent(publicKey ->
                writeOnDisk(getPubKeyPath(BROKER_API_KID, KEYS_ALGORITHM), publicKey.getPublicKey().getEncoded()));
    }

    public Optional<BrokerPrivateKey> getBrokerAuthServerPrivateKey() {
        return mBrokerAuthServerPrivateKeyDao.get(BROKER_API_KID);
    }

    public String getBrokerApiAuthServerKid() {
        return BROKER_API_KID;
    }

    /**
     * Puts in cache the public keys on disk that are not there yet and loads the authorization servers' jwk urls.
     */
    public void loadAuthServersPublicKeys() {
        // listFiles returns null when the folder is missing or cannot be read, which is handled as
        // having no files.
        final File[] files = mBrokerConfiguration.getPubKeysPath().toFile().listFiles();
        if (files != null) {
            for (final File file : files) {
                // For example "kid_1_ES256.der" gives name "kid_1_ES256", kid "kid_1" and
                // algorithm ES256; valueOf throws on an unknown or missing algorithm suffix, which
                // stops the load.
                final String name = StringUtils.removeEnd(file.getName(), KEY_FILE_EXTENSION);
                final String kid = StringUtils.substringBeforeLast(name, PUB_KEY_FILE_SEPARATOR);
                final JWTAlgorithm jwtAlgorithm = JWTAlgorithm.valueOf(StringUtils.substringAfterLast(name, PUB_KEY_FILE_SEPARATOR));
                // Keys already cached are kept, so a key that another broker registered or renewed
                // is not overwritten by an older file.
                if (!mAuthServerPublicKeyDao.getPublicKey(kid, jwtAlgorithm).isPresent()) {
                    mAuthServerPublicKeyDao.addPublicKey(kid, jwtAlgorithm, mKeysDiskLoader.loadPublicKey(file.toPath(), jwtAlgorithm));
                }
            }
        }
        // Runs after the files are read, and also when the folder is empty or missing.
        mOAuth2AuthServerJwksManager.loadAllAuthServerPublicKeys();
    }

    /**
     * Registers the PEM public key of an authorization server.
     *
     * @param kid          the key id
     * @param jwtAlgorithm the jwt algorithm of the key
     * @param pubKeyPath   the path of the PEM public key
     */
    public void registerAuthServerPublicKey(final String kid, final JWTAlgorithm jwtAlgorithm, final Path pubKeyPath) {
        Preconditions.checkArgument(StringUtils.isNotBlank(kid), "kid is blank.");
        Preconditions.checkArgument(jwtAlgorithm != null, "jwtAlgorithm is null.");
        Preconditions.checkArgument(pubKeyPath != null, "pubKeyPath is null.");

        // The file is parsed first, so a bad file throws before anything is cached or written; the
        // key is then saved in DER form, not PEM, under the kid_ALG.der name that is read back at
        // start.
        final PublicKey publicKey = readPemPublicKey(pubKeyPath, jwtAlgorithm);
        mAuthServerPublicKeyDao.addPublicKey(kid, jwtAlgorithm, publicKey);
        writeOnDisk(getPubKeyPath(kid, jwtAlgorithm), publicKey.getEncoded());
        log.info("Auth server public key {} {} registered.", kid, jwtAlgorithm);
    }

    /**
     * Parses the file the same way registration does but stores nothing; a KeysManagerException,
     * raised on a read or parse failure, becomes false.
     */
    public boolean checkPublicKeyIsValid(final Path pubKeyPath, final JWTAlgorithm jwtAlgorithm) {
        try {
            readPemPublicKey(pubKeyPath, jwtAlgorithm);
            return true;
        } catch (final KeysManagerException e) {
            log.info("Public key check failed: {}", e.getMessage());
            return false;
        }
    }

    public Optional<PublicKey> getAuthServerPublicKey(final String kid, final JWTAlgorithm jwtAlgorithm) {
        final Optional<BrokerPublicKey> publicKey = mAuthServerPublicKeyDao.getPublicKey(kid, jwtAlgorithm);
        // Keys in the cache take priority; the jwks manager is asked only when none matches this
        // kid and algorithm.
        if (publicKey.isPresent()) {
            return Optional.of(publicKey.get().getPublicKey());
        }
        return mOAuth2AuthServerJwksManager.getAuthServerPublicKey(kid, jwtAlgorithm);
    }

    public void registerAuthServerJwkUrl(final String algUrl) {
        mOAuth2AuthServerJwksManager.registerAuthServerJwk(algUrl);
    }

    public Collection<String> listAuthServerJwkUrls() {
        return mOAuth2AuthServerJwksManager.listAuthServerJwkUrls();
    }

    public void deleteAuthServerJwkUrl(final String algUrl) {
        mOAuth2AuthServerJwksManager.deleteAuthServerJwkUrl(algUrl);
    }

    /**
     * Each kind keeps its public and private key files in two separate folders, which are passed
     * to the shared loadKeyPairs.
     */
    public void loadConnectSessionKeyPairs() {
        loadKeyPairs(mConnectSessionKeyPairDao, mBrokerConfiguration.getConnectSessionPublicKeysPath(),
                mBrokerConfiguration.getConnectSessionPrivateKeysPath());
    }

    public void loadAgentKeyPairs() {
        loadKeyPairs(mAgentKeyPairDao, mBrokerConfiguration.getAgentPublicKeysPath(),
                mBrokerConfiguration.getAgentPrivateKeysPath());
    }

    public void loadDescribeNextTokenKeyPairs() {
        loadKeyPairs(mDescribeNextTokenKeyPairDao, mBrokerConfiguration.getDescribeTokenPublicKeysPath(),
                mBrokerConfiguration.getDescribeTokenPrivateKeysPath());
    }

    public void syncConnectSessionKeyPairsFromCacheToDisk() {
        syncKeyPairsFromCacheToDisk(mConnectSessionKeyPairDao, mBrokerConfiguration.getConnectSessionPublicKeysPath(),
                mBrokerConfiguration.getConnectSessionPrivateKeysPath());
    }

    public void syncAgentKeyPairsFromCacheToDisk() {
        syncKeyPairsFromCacheToDisk(mAgentKeyPairDao, mBrokerConfiguration.getAgentPublicKeysPath(),
                mBrokerConfiguration.getAgentPrivateKeysPath());
    }

    /**
     * Puts a new connect session key pair in use, keeps the one in use so far as the previous one,
     * and tells the other brokers.
     */
    public void rotateConnectSessionKeyPairs() {
        // The current in-use pair is copied under the previous cache key with its own kid,
        // replacing the older previous pair; when no pair is in use, only the new pair is added.
        mConnectSessionKeyPairDao.get(IN_USE_KEY_PAIR).ifPresent(keyPair -> mConnectSessionKeyPairDao.add(
                new BrokerKeyPair(PREVIOUS_KEY_PAIR, keyPair.getKid(), keyPair.getKeyPair(), keyPair.getJwtAlgorithm())));
        // Replaces the in-use entry with a fresh pair whose kid is derived from its public key.
        mConnectSessionKeyPairDao.add(newBrokerKeyPair(IN_USE_KEY_PAIR, generateKeyPair()));
        // Both pairs reach disk before the message is published, so a restart reloads the rotated
        // pairs.
        syncConnectSessionKeyPairsFromCacheToDisk();
        mTopic.publish(CONNECT_SESSION_ROTATION_TOPIC, "Connect session key pairs rotated.");
        log.info("Connect session key pairs rotated.");
    }

    public Optional<BrokerKeyPair> getConnectSessionKeyPairInUse() {
        return mConnectSessionKeyPairDao.get(IN_USE_KEY_PAIR);
    }

    public Optional<BrokerKeyPair> getAgentKeyPairInUse() {
        return mAgentKeyPairDao.get(IN_USE_KEY_PAIR);
    }

    public Optional<BrokerKeyPair> getDescribeNextTokenKeyPairInUse() {
        return mDescribeNextTokenKeyPairDao.get(IN_USE_KEY_PAIR);
    }

    public Optional<PublicKey> getDescribeNextTokenPublicKey(final String kid, final JWTAlgorithm jwtAlgorithm) {
        // Searches every stored pair, in-use and previous, by kid and algorithm, so a kid from the
        // previous pair still resolves; the first match is returned, and a miss gives an empty
        // Optional.
        return mDescribeNextTokenKeyPairDao.getAll().stream()
                .filter(keyPair -> keyPair.getKid().equals(kid) && keyPair.getJwtAlgorithm() == jwtAlgorithm)
                .map(keyPair -> keyPair.getKeyPair().getPublic())
                .findFirst();
    }

    private void loadKeyPairs(final BrokerKeyPairDao keyPairDao, final Path publicKeysPath, final Path privateKeysPath) {
        // Disk is read only when no in-use pair is cached yet, so a broker joining a running
        // cluster takes the cluster's pairs instead of its own files.
        if (!keyPairDao.get(IN_USE_KEY_PAIR).isPresent()) {
            for (final String cacheKey : new String[] {IN_USE_KEY_PAIR, PREVIOUS_KEY_PAIR}) {
                final Path publicKeyPath = publicKeysPath.resolve(cacheKey + KEY_FILE_EXTENSION);
                final Path privateKeyPath = privateKeysPath.resolve(cacheKey + KEY_FILE_EXTENSION);
                // A pair is loaded only when both of its files exist; a lone public or private
                // file is ignored.
                if (publicKeyPath.toFile().exists() && privateKeyPath.toFile().exists()) {
                    log.info("Loading key pair {} from {}.", cacheKey, privateKeysPath);
                    // addIfAbsent keeps any pair another broker stored in the meantime; the kid is
                    // recomputed from the public key, so it equals the kid the pair had before the
                    // restart.
                    keyPairDao.addIfAbsent(newBrokerKeyPair(cacheKey, new KeyPair(
                            mKeysDiskLoader.loadPublicKey(publicKeyPath, KEYS_ALGORITHM),
                            mKeysDiskLoader.loadPrivateKey(privateKeyPath, KEYS_ALGORITHM))));
                }
            }
        }
        // Checked again after reading disk: with no usable files a new pair is generated, and
        // addIfAbsent still keeps one from a concurrent broker.
        if (!keyPairDao.get(IN_USE_KEY_PAIR).isPresent()) {
            log.info("Generating a new key pair for {}.", privateKeysPath);
            keyPairDao.addIfAbsent(newBrokerKeyPair(IN_USE_KEY_PAIR, generateKeyPair()));
        }
        // The sync always runs, so the files on disk match whichever pairs ended up in cache,
        // whether read, generated here or stored by another broker.
        syncKeyPairsFromCacheToDisk(keyPairDao, publicKeysPath, privateKeysPath);
    }

    private void syncKeyPairsFromCacheToDisk(final BrokerKeyPairDao keyPairDao, final Path publicKeysPath,
                                             final Path privateKeysPath) {
        // Each pair is written as two DER files named after its cache key, for example in-use.der
        // in both the public and the private folder.
        for (final BrokerKeyPair keyPair : keyPairDao.getAll()) {
            final String fileName = keyPair.getCacheKey() + KEY_FILE_EXTENSION;
            writeOnDisk(publicKeysPath.resolve(fileName), keyPair.getKeyPair().getPublic().getEncoded());
            writeOnDisk(privateKeysPath.resolve(fileName), keyPair.getKeyPair().getPrivate().getEncoded());
        }
        log.info("Key pairs synced from cache to {}.", privateKeysPath);
    }

    /**
     * Equal public keys always give equal kids, since nameUUIDFromBytes hashes the bytes and adds
     * no randomness.
     */
    private BrokerKeyPair newBrokerKeyPair(final String cacheKey, final KeyPair keyPair) {
        // the key id is derived from the public key, so that it comes back the same from disk
        final String kid = UUID.nameUUIDFromBytes(keyPair.getPublic().getEncoded()).toString();
        return new BrokerKeyPair(cacheKey, kid, keyPair, KEYS_ALGORITHM);
    }

    private KeyPair generateKeyPair() {
        try {
            // A runtime without the EC algorithm or the curve ends up as a KeysManagerException
            // that keeps only the message of the cause.
            final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC");
            keyPairGenerator.initialize(new ECGenParameterSpec(EC_CURVE));
            return keyPairGenerator.generateKeyPair();
        } catch (final GeneralSecurityException e) {
            throw new KeysManagerException("Could not generate a key pair: " + e.getMessage());
        }
    }

    private PublicKey readPemPublicKey(final Path pubKeyPath, final JWTAlgorithm jwtAlgorithm) {
        final String pem = DiskUtils.readTextFileFromDisk(pubKeyPath)
                .orElseThrow(() -> new KeysManagerException("Could not read " + pubKeyPath));
        // Removes the BEGIN and END lines and all whitespace, so a header, several Base64 lines
        // and a footer become one Base64 string.
        final String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        try {
            // Base64 decoding throws IllegalArgumentException on characters outside the alphabet,
            // which is why it is caught together with the key errors.
            return mKeysDiskLoader.generatePublic(mKeysDiskLoader.getKeyFactory(jwtAlgorithm), Base64.getDecoder().decode(base64));
        } catch (final GeneralSecurityException | IllegalArgumentException e) {
            throw new KeysManagerException(pubKeyPath + " is not a valid " + jwtAlgorithm + " public key: " + e.getMessage());
        }
    }

    private Path getPubKeyPath(final String kid, final JWTAlgorithm jwtAlgorithm) {
        // For kid "abc" and ES256 this gives abc_ES256.der in the public keys folder, the name
        // that loadAuthServersPublicKeys splits back into kid and algorithm.
        return mBrokerConfiguration.getPubKeysPath().resolve(kid + PUB_KEY_FILE_SEPARATOR + jwtAlgorithm.name() + KEY_FILE_EXTENSION);
    }

    private void writeOnDisk(final Path path, final byte[] bytes) {
        final File folder = path.getParent().toFile();
        // Missing parent folders are created first, and failing to create them throws before any
        // file is written.
        if (!folder.exists() && !folder.mkdirs()) {
            throw new KeysManagerException("Could not create folder " + folder);
        }
        IOUtils.createSecureFileDeleteIfExists(path, bytes, mBrokerConfiguration.getTempFolderPath());
    }
}
