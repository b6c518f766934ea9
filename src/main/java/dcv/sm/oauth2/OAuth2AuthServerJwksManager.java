/*
 * Keeps an in-memory list of CachedJwkPublicKey caches, one per auth server JWKS URL, in step with
 * the URL set held by AuthServerJwkUrlDao and with a JSON file on disk. Each key lookup first
 * syncs the list with the DAO, dropping caches whose URL was removed and adding caches for new
 * URLs. It then returns the key from the first cache that has it. Registration fetches keys before
 * storing the URL. Registration and deletion also publish the URL on a topic.
 */
package dcv.sm.oauth2;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.collect.ImmutableMap.of;
import static dcv.sm.oauth2.DiskUtils.readTextFileFromDisk;
import static dcv.sm.oauth2.DiskUtils.writeTextOnDisk;
import static java.util.Optional.empty;

import dcv.sm.BrokerConfiguration;
import dcv.sm.dao.AuthServerJwkUrlDao;
import dcv.sm.exceptions.JwkUrlInvalidException;
import dcv.sm.messaging.Topic;
import dcv.sm.model.JWTAlgorithm;
import dcv.sm.utils.JsonUtils;

import java.nio.file.Path;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * This class provides the json web keys management logic for registering/listing/removing
 * discovered authorization server jwks.
 */
@Slf4j
public class OAuth2AuthServerJwksManager {

    private static final String REGISTER_JWL_URL_TOPIC = "RegisterJwlUrlTopic";

    private static final String DELETE_JWL_URL_TOPIC = "DeleteJwlUrlTopic";

    private final CachedJwkPublicKeyFactory mCachedJwkPublicKeyFactory;

    private final AuthServerJwkUrlDao mAuthServerJwkUrlDao;

    private final BrokerConfiguration mBrokerConfiguration;

    private final Topic mTopic;

    /**
     * Copy-on-write, so the loop in getAuthServerPublicKey works on a snapshot and is not
     * disturbed by a concurrent add or removeIf.
     */
    private final List<CachedJwkPublicKey> mCachedJwkPublicKeys = new CopyOnWriteArrayList<>();

    @Inject
    public OAuth2AuthServerJwksManager(
            final AuthServerJwkUrlDao authServerJwkUrlDao,
            final CachedJwkPublicKeyFactory cachedJwkPublicKeyFactory,
            final BrokerConfiguration brokerConfiguration,
            final Topic topic) {

        checkArgument(authServerJwkUrlDao != null, "authServerJwkDomainDao is null.");
        checkArgument(cachedJwkPublicKeyFactory != null, "cachedJwkPublicKeyFactory is null.");
        checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
        checkArgument(topic != null, "topic is null.");

        mAuthServerJwkUrlDao = authServerJwkUrlDao;

        mCachedJwkPublicKeyFactory = cachedJwkPublicKeyFactory;

        mBrokerConfiguration = brokerConfiguration;

        mTopic = topic;
    }

    public Optional<PublicKey> getAuthServerPublicKey(final String kid,
                                                      final JWTAlgorithm jwtAlgorithm) {
        checkArgument(StringUtils.isNotBlank(kid), "kid is blank.");
        checkArgument(jwtAlgorithm != null, "jwtAlgorithm is null.");

        log.debug("{} cached jwks.", mCachedJwkPublicKeys.size());

        // Syncing before every lookup means a URL deleted through the DAO stops being used at the
        // next request, at the cost of one DAO read per lookup.
        syncAuthServerJwkUrlsFromCache();

        // Caches are tried in list order, so a kid present at two URLs resolves to the cache added
        // first.
        for (final CachedJwkPublicKey cachedJwkPublicKey : mCachedJwkPublicKeys) {

            final Optional<PublicKey> publicKeyOpt = cachedJwkPublicKey.get(kid, jwtAlgorithm);

            if (!publicKeyOpt.isPresent())
                continue;

            return publicKeyOpt;
        }

        return empty();
    }

    /**
     * Startup order is to clear, read URLs from disk into both DAO and list, and then add caches
     * for DAO URLs not yet listed. The file is written back only when the list is non-empty, so an
     * empty state never overwrites it.
     */
    public void loadAllAuthServerPublicKeys() {

        mCachedJwkPublicKeys.clear();

        log.info("Reading jwks from disk.");

        readJwksFromDisk();

        log.info("Loading jwks from cache.");

        loadAllJwksAuthServerUrlFromCache();

        if (!mCachedJwkPublicKeys.isEmpty()) {
            writeJwksOnDisk();
        }
    }

    private boolean loadAllJwksAuthServerUrlFromCache() {

        final Set<String> authServerUrls = mAuthServerJwkUrlDao.getAll();

        // Removing URLs that already have a cache leaves only new ones, so repeated calls do not
        // add duplicate caches.
        for (final CachedJwkPublicKey cachedJwkPublicKey : mCachedJwkPublicKeys) {
            authServerUrls.remove(cachedJwkPublicKey.getAlgAuthServerUrl());
        }

        boolean added = false;

        for (final String authServerUrl : authServerUrls) {

            log.info("Found a new jwk url in cache: {}.", authServerUrl);

            mCachedJwkPublicKeys.add(mCachedJwkPublicKeyFactory.newCacheFor(authServerUrl));

            added = true;
        }

        // True when any cache was added, which tells syncAuthServerJwkUrlsFromCache to rewrite the
        // file.
        return added;
    }

    public void registerAuthServerJwk(final String authServerUrl) {
        checkArgument(StringUtils.isNotBlank(authServerUrl));

        final CachedJwkPublicKey cachedJwkPublicKey =
                mCachedJwkPublicKeyFactory.newCacheFor(authServerUrl);

        try {

            // Keys are fetched before anything is stored, so a URL that fails or has no keys
            // leaves the DAO, the list and the topic untouched.
            cachedJwkPublicKey.refresh();

        } catch (final Exception e) {
            throw new JwkUrlInvalidException(e);
        }

        if (cachedJwkPublicKey.size() == 0) {
            throw new JwkUrlInvalidException("No keys found at " + authServerUrl);
        }

        log.info("Found {} jwk/s at {}.", cachedJwkPublicKey.size(), authServerUrl);

        mAuthServerJwkUrlDao.add(authServerUrl);

        mCachedJwkPublicKeys.add(cachedJwkPublicKey);

        mTopic.publish(REGISTER_JWL_URL_TOPIC, authServerUrl);
    }

    public Collection<String> listAuthServerJwkUrls() {
        return mAuthServerJwkUrlDao.getAll();
    }

    /**
     * Only the DAO entry is removed here. The cache whose getAlgAuthServerUrl matches leaves the
     * list at the next syncAuthServerJwkUrlsFromCache.
     */
    public void deleteAuthServerJwkUrl(final String authServerUrl) {
        checkArgument(StringUtils.isNotBlank(authServerUrl), "authServerUrl is blank.");

        mAuthServerJwkUrlDao.remove(authServerUrl);

        mTopic.publish(DELETE_JWL_URL_TOPIC, authServerUrl);
    }

    public void syncAuthServerJwkUrlsFromCache() {

        final Set<String> authServerUrls = mAuthServerJwkUrlDao.getAll();

        // A single DAO snapshot drives the removal, and the add step reads the DAO again. The file
        // is rewritten only if either step changed the list.
        final boolean removed = mCachedJwkPublicKeys.removeIf(
                cachedJwkPublicKey ->
                        !authServerUrls.contains(cachedJwkPublicKey.getAlgAuthServerUrl()));

        final boolean added = loadAllJwksAuthServerUrlFromCache();

        if (removed || added)
            writeJwksOnDisk();
    }

    private void writeJwksOnDisk() {
        log.info("Writing jwks on disk.");

        final Set<String> authServerUrls = mAuthServerJwkUrlDao.getAll();

        // Writes the DAO set, not the list, under the key "jwks-urls", which is the key
        // readJwksFromDisk looks up.
        final Map<String, List<String>> authServerUrlsMap =
                of("jwks-urls", new ArrayList<>(authServerUrls));

        final String json = JsonUtils.toJsonString(authServerUrlsMap);

        // A failed write is only logged, and the in-memory list and the DAO stay as they are.
        if (writeTextOnDisk(mBrokerConfiguration.getAuthServersJwksFilePath(), json,
                mBrokerConfiguration.getTempFolderPath())) {
            log.info("Jwks written on disk.");
        } else {
            log.error("Could not write jwks on disk.");
        }
    }

    private void readJwksFromDisk() {

        final Path jwksPath = mBrokerConfiguration.getAuthServersJwksFilePath();

        final Optional<String> json = readTextFileFromDisk(jwksPath);

        // When no text comes back from the path, nothing is loaded and the DAO and the list stay
        // as they were.
        if (!json.isPresent()) {
            log.info("No jwks found at path {}.", jwksPath);
            return;
        }

        log.debug("Read jwks json from path {}.", jwksPath);

        final Map<String, Object> authServerUrlsMap = JsonUtils.toMap(json.get());

        @SuppressWarnings("unchecked")
        final List<String> authServerUrls = (List<String>) authServerUrlsMap.get("jwks-urls");
        if (authServerUrls == null) {
            log.info("jwks-urls not found in jwks json at path {}.", jwksPath);
            return;
        }

        // URLs from disk go into the DAO and get a cache without any key fetch, unlike
        // registerAuthServerJwk, so a URL whose keys are now unreachable is still kept.
        for (final String authServerUrl : authServerUrls) {

            mAuthServerJwkUrlDao.add(authServerUrl);

            mCachedJwkPublicKeys.add(mCachedJwkPublicKeyFactory.newCacheFor(authServerUrl));

            log.info("Loaded from disk auth server jwks url {}.", authServerUrl);
        }
    }
}
