/*
 * Base for APIs whose allowedVerbs permits only the GET verb.
 */
package io.swagger.application;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public abstract class AllowGetBaseApi extends BaseApi {

    @Override
    protected Set<String> allowedVerbs() {
        return ImmutableSet.of("GET");
    }
}
