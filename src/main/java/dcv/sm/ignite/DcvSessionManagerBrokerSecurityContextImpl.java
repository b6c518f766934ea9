package dcv.sm.ignite;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.UUID;

import org.apache.ignite.internal.processors.security.SecurityContext;
import org.apache.ignite.plugin.security.SecuritySubject;
import org.apache.ignite.plugin.security.SecuritySubjectType;

public class DcvSessionManagerBrokerSecurityContextImpl implements SecurityContext, Serializable {

    private final boolean mAuthenticated;

    private final UUID mSubjId;

    public DcvSessionManagerBrokerSecurityContextImpl(boolean authenticated) {
        this(authenticated, UUID.randomUUID());
    }

    public DcvSessionManagerBrokerSecurityContextImpl(boolean authenticated, UUID subjId) {
        mAuthenticated = authenticated;
        mSubjId = subjId;
    }

    @Override
    public boolean isAuthenticated() {
        return mAuthenticated;
    }

    @Override
    public SecuritySubject subject() {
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
        };
    }

}
