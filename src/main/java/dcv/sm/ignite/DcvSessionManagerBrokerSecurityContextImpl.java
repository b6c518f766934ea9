/*
 * Holds a node's security context as one authenticated flag plus a subject id, and answers every
 * permission question from that flag alone. The processor builds it with true after a node's
 * credentials match, and also for any subject id it is asked about. A false instance denies all
 * task, cache, service and system operations and reports no permissions.
 */
package dcv.sm.ignite;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.UUID;

import org.apache.ignite.internal.processors.security.SecurityContext;
import org.apache.ignite.plugin.security.SecurityPermission;
import org.apache.ignite.plugin.security.SecurityPermissionSet;
import org.apache.ignite.plugin.security.SecurityPermissionSetBuilder;
import org.apache.ignite.plugin.security.SecuritySubject;
import org.apache.ignite.plugin.security.SecuritySubjectType;

public class DcvSessionManagerBrokerSecurityContextImpl implements SecurityContext, Serializable {

    /**
     * Fixed at construction, and the only input to every allow check and to the subject's
     * permission set.
     */
    private final boolean mAuthenticated;

    private final UUID mSubjId;

    public DcvSessionManagerBrokerSecurityContextImpl(boolean authenticated) {
        // Each call draws a fresh random subject id, so contexts made this way get distinct ids.
        this(authenticated, UUID.randomUUID());
    }

    public DcvSessionManagerBrokerSecurityContextImpl(boolean authenticated, UUID subjId) {
        mAuthenticated = authenticated;
        mSubjId = subjId;
    }

    public boolean isAuthenticated() {
        return mAuthenticated;
    }

    @Override
    public SecuritySubject subject() {
        // Builds a new subject object on each call. It reads the enclosing fields, so its id and
        // permissions always match this context.
        return new SecuritySubject() {
            @Override
            public UUID id() {
                return mSubjId;
            }

            @Override
            public SecuritySubjectType type() {
                return null;
            }

            @Override
            public Object login() {
                return null;
            }

            @Override
            public InetSocketAddress address() {
                return null;
            }

            @Override
            public SecurityPermissionSet permissions() {
                return mAuthenticated ? SecurityPermissionSetBuilder.ALL_PERMISSIONS : SecurityPermissionSetBuilder.NO_PERMISSIONS;
            }
        };
    }

    @Override
    public boolean taskOperationAllowed(String taskClsName, SecurityPermission perm) {
        return mAuthenticated;
    }

    @Override
    public boolean cacheOperationAllowed(String cacheName, SecurityPermission perm) {
        return mAuthenticated;
    }

    @Override
    public boolean serviceOperationAllowed(String srvcName, SecurityPermission perm) {
        return mAuthenticated;
    }

    @Override
    public boolean systemOperationAllowed(SecurityPermission perm) {
        return mAuthenticated;
    }

}
