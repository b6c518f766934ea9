/*
 * Registers with Ignite as a plugin that supplies a custom security processor when the discovery
 * SPI carries credentials. Ignite calls initExtensions to create the plugin instance, then calls
 * createComponent for the components it may take from plugins. Only the security processor request
 * is answered, and the lifecycle and discovery-data hooks do nothing.
 */
package dcv.sm.ignite;

import java.io.Serializable;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.cluster.ClusterNode;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.internal.IgniteKernal;
import org.apache.ignite.internal.processors.security.GridSecurityProcessor;
import org.apache.ignite.plugin.CachePluginContext;
import org.apache.ignite.plugin.CachePluginProvider;
import org.apache.ignite.plugin.ExtensionRegistry;
import org.apache.ignite.plugin.IgnitePlugin;
import org.apache.ignite.plugin.PluginContext;
import org.apache.ignite.plugin.PluginProvider;
import org.apache.ignite.plugin.PluginValidationException;
import org.apache.ignite.plugin.security.SecurityCredentials;
import org.jetbrains.annotations.Nullable;

@Slf4j
public class DcvSessionManagerBrokerSecurityPluginProvider implements PluginProvider {

    /**
     * Null until initExtensions runs, so plugin() returns null before then.
     */
    private IgnitePlugin mAuthenticationPlugin;

    @Override
    public String name() {
        return "Dcv Session Manager Broker Security Plugin";
    }

    @Override
    public String version() {
        return "1.0";
    }

    @Override
    public String copyright() {
        return "Example Corp";
    }

    @Override
    public IgnitePlugin plugin() {
        return mAuthenticationPlugin;
    }

    @Override
    public void initExtensions(PluginContext ctx, ExtensionRegistry registry) {

        mAuthenticationPlugin = new DcvSessionManagerBrokerSecurityPlugin();

    }

    @Override
    @Nullable public GridSecurityProcessor createComponent(PluginContext pluginContext, Class cls) {
        // Runs for every component request, not just the security one. The discovery SPI must
        // therefore be a DcvSessionManagerTcpDiscoverySpi, or the cast throws ClassCastException.
        IgniteConfiguration cfg = pluginContext.igniteConfiguration();
        DcvSessionManagerTcpDiscoverySpi tcpDiscoverySpi = (DcvSessionManagerTcpDiscoverySpi) cfg.getDiscoverySpi();
        SecurityCredentials securityCredentials = tcpDiscoverySpi.getSecurityCredentials();

        // Both conditions must hold. With no credentials configured the method returns null,
        // Ignite supplies no plugin processor, and node authentication stays off.
        if (cls.equals(GridSecurityProcessor.class) && securityCredentials != null) {
            log.info("Node authentication enabled.");
            // The processor needs the kernal context, which is reached by casting the grid to
            // IgniteKernal.
            return new DcvSessionManagerBrokerSecurityProcessor(
                ((IgniteKernal) pluginContext.grid()).context(),
                securityCredentials);
        }
        return null;

    }

    @Override
    public CachePluginProvider createCacheProvider(CachePluginContext ctx) {
        return null;
    }

    @Override
    public void start(PluginContext ctx) {
        // no op
    }

    @Override
    public void stop(boolean cancel) {
        // no op
    }

    @Override
  public void onIgniteStart() {
      // no op
  }

    @Override
  public void onIgniteStop(boolean cancel) {
      // no op
  }

    @Override
    @Nullable public Serializable provideDiscoveryData(UUID nodeId) {
        return null;
    }

    @Override
    public void receiveDiscoveryData(UUID nodeId, Serializable data) {
        // no op
    }

    /**
     * Adds no check of its own, so plugin-level validation lets every joining node through;
     * credential checks happen in the processor's authenticateNode.
     */
    @Override
    public void validateNewNode(ClusterNode node) throws PluginValidationException {
        // no op
    }

}
