/*
 * Authenticates joining cluster nodes against one shared login and password taken from the
 * discovery configuration. A node whose credentials equal the configured pair gets an
 * authenticated context, and a node with missing or different credentials gets null. Once
 * admitted, nodes are not restricted further: authorize does nothing and securityContext reports
 * any subject as authenticated. Client authentication through authenticate is not supported and
 * throws.
 */
package dcv.sm.ignite;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.cluster.ClusterNode;
import org.apache.ignite.internal.GridKernalContext;
import org.apache.ignite.internal.processors.GridProcessorAdapter;
import org.apache.ignite.internal.processors.security.GridSecurityProcessor;
import org.apache.ignite.internal.processors.security.SecurityContext;
import org.apache.ignite.plugin.security.AuthenticationContext;
import org.apache.ignite.plugin.security.SecurityCredentials;
import org.apache.ignite.plugin.security.SecurityPermission;
import org.apache.ignite.plugin.security.SecuritySubject;
import org.jetbrains.annotations.Nullable;

@Slf4j
public class DcvSessionManagerBrokerSecurityProcessor extends GridProcessorAdapter implements GridSecurityProcessor {


    private final SecurityCredentials mSecurityCredentials;

    public DcvSessionManagerBrokerSecurityProcessor(GridKernalContext ctx, SecurityCredentials securityCredentials) {
        super(ctx);
        // The checks run in this order so the null checks come before the toString calls below.
        // Any failure throws IllegalArgumentException and construction fails.
        Preconditions.checkArgument(securityCredentials != null, "securityCredentials is null.");
        Preconditions.checkArgument(securityCredentials.getLogin() != null, "securityCredentials.getLogin() is null.");
        Preconditions.checkArgument(securityCredentials.getPassword() != null, "securityCredentials.getPassword() is null.");
        Preconditions.checkArgument(StringUtils.isNotBlank(securityCredentials.getLogin().toString()), "securityCredentials.getLogin() is blank.");
        Preconditions.checkArgument(StringUtils.isNotBlank(securityCredentials.getPassword().toString()), "securityCredentials.getPassword() is blank.");

        mSecurityCredentials = securityCredentials;
    }

    @Override
    public SecurityContext authenticateNode(ClusterNode node, SecurityCredentials cred) {
        boolean authenticated;

        if (cred == null) {
            log.info("No creds provided by joining node,");
            return null;
        }

        log.info("Joining node using login {}.", cred.getLogin());
        // Each comparison calls equals on the configured value, which the constructor proved
        // non-null. A null login or password from the joining node therefore yields false rather
        // than an exception. Only the login is logged here, not the password.
        authenticated = mSecurityCredentials.getLogin().equals(cred.getLogin()) && mSecurityCredentials.getPassword().equals(cred.getPassword());

        // Ignite refuses the joining node only on a null context
        return authenticated ? new DcvSessionManagerBrokerSecurityContextImpl(true) : null;
    }

    @Override public boolean isGlobalNodeAuthentication() {
        return false;
    }

    @Override public SecurityContext authenticate(AuthenticationContext ctx) {
        // Throws on every call, so authentication requests other than node joins cannot go through
        // this processor.
        throw new UnsupportedOperationException();
    }

    @Override public Collection<SecuritySubject> authenticatedSubjects() {
        return Collections.emptyList();
    }

    @Override public SecuritySubject authenticatedSubject(UUID subjId) {
        return null;
    }

    @Override public void authorize(String name, SecurityPermission perm, @Nullable SecurityContext securityCtx)
        throws org.apache.ignite.plugin.security.SecurityException {
        // no-op
    }

    @Override public SecurityContext securityContext(UUID subjId) {
        // Returns an authenticated context for any id, known or not, and keeps the given id as its
        // subject.
        return new DcvSessionManagerBrokerSecurityContextImpl(true, subjId);
    }

    @Override public void onSessionExpired(UUID subjId) {
        //no-op
    }

    @Override public boolean enabled() {
        return true;
    }
}
