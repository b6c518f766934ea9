/*
 * Answers HTTP OPTIONS requests with an Allow header that each instance builds once from the verbs
 * its subclass declares, plus OPTIONS itself.
 */
package io.swagger.application;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.ws.rs.OPTIONS;
import javax.ws.rs.core.Response;

public abstract class BaseApi {

    /**
     * Built while this base class is being constructed, before any subclass fields are set, so
     * allowedVerbs() must not depend on them.
     */
    private final String mAllowHeader = buildAllowHeader();

    @OPTIONS
    public Response options() {
        return Response.ok().
            allow( getAllowHeader() ).
            build();
    }

    abstract Set<String> allowedVerbs();

    protected String getAllowHeader() {
        return mAllowHeader;
    }

    private String buildAllowHeader() {
        final Set<String> allowedVerbs = ImmutableSet.<String>builder().addAll(allowedVerbs()).add("OPTIONS")
                                                                       .build();

        // The set keeps insertion order and drops duplicates, so POST gives "POST, OPTIONS".
        return Joiner.on(", ").join(allowedVerbs);
    }
}
