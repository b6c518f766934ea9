/*
 * Empty marker instance that the security plugin provider exposes to Ignite.
 */
package dcv.sm.ignite;

import org.apache.ignite.plugin.IgnitePlugin;

public class DcvSessionManagerBrokerSecurityPlugin implements IgnitePlugin {

}
