/*
 * Checks four JKS keystores named in the broker configuration and reports how long each
 * certificate has until its notAfter date. For each certificate it logs a warning when the time
 * left is below the configured threshold and an info line otherwise, then records the whole days
 * left in CertificateStats under the keystore label and alias. sweep calls checkCertExpiry once
 * per keystore in a fixed order. A checked exception from one keystore is logged and the next
 * keystore is still checked, while a runtime exception is rethrown and ends the sweep.
 */
package dcv.sm.sweeper;

import com.google.common.base.Preconditions;

import dcv.sm.BrokerConfiguration;
import dcv.sm.metrics.CertificateStats;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.Ignite;

@Slf4j
public class CertificateSweeper implements Sweeper
{
    private final BrokerConfiguration mBrokerConfiguration;
    private final Ignite mIgnite;
    private final CertificateStats mCertificateStats;


    @Inject
    public CertificateSweeper(BrokerConfiguration brokerConfiguration, Ignite ignite, CertificateStats certificateStats)
    {
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
        Preconditions.checkArgument(ignite != null, "ignite is null.");
        Preconditions.checkArgument(certificateStats != null, "certificateStats is null.");
        mBrokerConfiguration = brokerConfiguration;
        mIgnite = ignite;
        mCertificateStats = certificateStats;
    }

    /**
     * The label identifies the keystore in logs and stats. The threshold is a Duration that is
     * compared against the exact time left, not a count of days.
     */
    private void checkCertExpiry(Path keyStoreFile, String keystorePassword, String keystoreName, Duration daysUntilWarnAboutCertExpiration)
    {
        log.debug("Checking certificate expiry for {}", keyStoreFile);
        try {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            // A missing file or wrong password raises a checked exception, which the last catch
            // logs, so the remaining keystores are still checked.
            try (InputStream inputStream = Files.newInputStream(keyStoreFile)) {
                keyStore.load(inputStream, keystorePassword.toCharArray());
            }
            Enumeration<String> aliases = keyStore.aliases();
            log.debug("Checking all aliases in {}...", keyStoreFile);

            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                log.debug("Checking expiry for alias: {}", alias);

                Certificate certificate = keyStore.getCertificate(alias);
                // The cast expects each alias to hold an X.509 certificate; any other type throws
                // ClassCastException, which the runtime catch rethrows.
                Date certExpiryDate = ((X509Certificate) certificate).getNotAfter();

                Locale locale = Locale.getDefault();
                MessageFormat fmt = new MessageFormat("{0, date} at {0, time}", locale);
                Date today = new Date();

                Instant todayInstant = today.toInstant();
                Instant certExpiryInstant = certExpiryDate.toInstant();
                // This is negative when the certificate has already expired.
                Duration timeToExpiry = Duration.between(todayInstant, certExpiryInstant);

                // This is done outside the below if block so it doesn't have to be done twice
                Object[] args = new Object[]{certExpiryDate};

                // The comparison is strict: with a 30-day threshold, 10 days left logs a warning,
                // while exactly 30 days logs at info.
                if (timeToExpiry.compareTo(daysUntilWarnAboutCertExpiration) < 0) {
                    log.warn("Certificate with alias {} in the {} keystore located at {} expires in {} days on {}",
                            alias, keystoreName, keyStoreFile, timeToExpiry.toDays(), fmt.format(args));
                }
                else {
                    log.info("Certificate with alias {} in the {} keystore located at {} expires in {} days on {}",
                            alias, keystoreName, keyStoreFile, timeToExpiry.toDays(), fmt.format(args));
                }

                // toDays truncates toward zero, so 10 days 23 hours is recorded as 10, and an
                // expiry 12 hours ago is recorded as 0.
                mCertificateStats.addCertificateStatItem(keystoreName, alias, timeToExpiry.toDays());
            }
            log.debug("Finished checking certificate expiry for {}",keyStoreFile);
        }
        catch (RuntimeException e) {
            // Runtime exceptions are rethrown before the generic catch so they leave sweep and
            // skip any keystores not yet checked; only checked exceptions are logged below.
            throw e;
        }
        catch (Exception e) {
            log.warn("Failed to check expiration for keystore {} located at {}",
                    keystoreName, keyStoreFile, e);
        }
    }

    @Override
    public void sweep()
    {
        log.info("Starting certificate sweep...");
            // The threshold is read once and shared by all four checks.
            Duration daysUntilWarnAboutCertExpiration = mBrokerConfiguration.getDaysUntilWarnAboutCertExpiration();

            // The literal names are the labels under which each keystore appears in logs and
            // certificate stats.
            checkCertExpiry(
                    mBrokerConfiguration.getClientToBrokerConnectorKeyStoreFile(),
                    mBrokerConfiguration.getClientToBrokerConnectorKeyStorePass(),
                    "client-to-broker-connector-key-store-file",
                    daysUntilWarnAboutCertExpiration);

            checkCertExpiry(
                    mBrokerConfiguration.getAgentToBrokerConnectorKeyStoreFile(),
                    mBrokerConfiguration.getAgentToBrokerConnectorKeyStorePass(),
                    "agent-to-broker-connector-key-store-file",
                    daysUntilWarnAboutCertExpiration);

            checkCertExpiry(
                    mBrokerConfiguration.getGatewayToBrokerConnectorKeyStoreFile(),
                    mBrokerConfiguration.getGatewayToBrokerConnectorKeyStorePass(),
                    "gateway-to-broker-connector-key-store-file",
                    daysUntilWarnAboutCertExpiration);

            checkCertExpiry(
                    mBrokerConfiguration.getBrokerToBrokerKeyStoreFile(),
                    mBrokerConfiguration.getBrokerToBrokerKeyStorePass(),
                    "broker-to-broker-key-store-file",
                    daysUntilWarnAboutCertExpiration);

        log.info("Certificate sweep completed");
    }
}
