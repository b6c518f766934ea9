package dcv.sm.ignite;

import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;

import org.apache.ignite.plugin.security.SecurityCredentials;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;

public class DcvSessionManagerTcpDiscoverySpi extends TcpDiscoverySpi {

    private SecurityCredentials mSecurityCredentials;

    /**
     * Sets SecurityCredentials to be passed to coordinator in authentication request.
     *
     * @param securityCredentials Secutity credentials.
     * @see #getSecurityCredentials()
     * @see #hasSecurityCredentials()
     */
    public void setSecurityCredentials(SecurityCredentials securityCredentials) {
        this.mSecurityCredentials = securityCredentials;
    }

    /**
     * @return whether security credentials are set
     * @see #setSecurityCredentials
     */
    public boolean hasSecurityCredentials() {
        return mSecurityCredentials != null;
    }

    /**
     * @return SecurityCredentials to be passed to coordinator in authentication request.
     */
    public SecurityCredentials getSecurityCredentials() {
        return mSecurityCredentials;
    }

    @Override
    protected void initLocalNode(int srvPort, boolean addExtAddrAttr) {
        initLocalNodeWorker(srvPort, addExtAddrAttr);
        if (mSecurityCredentials != null) {
            setSecurityCredentialsInLocalNode();
        }
    }

    @VisibleForTesting
    void initLocalNodeWorker(int srvPort, boolean addExtAddrAttr) {
        super.initLocalNode(srvPort, addExtAddrAttr);
    }

    @VisibleForTesting
    void setSecurityCredentialsInLocalNode() {
        Map<String, Object> attributes = new HashMap<>(locNode.getAttributes());
        attributes.put("org.apache.ignite.security.cred", mSecurityCredentials);
        locNode.setAttributes(attributes);
    }


}
