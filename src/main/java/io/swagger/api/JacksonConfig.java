/*
 * Supplies JAX-RS with one shared ObjectMapper that writes dates in RFC 3339 format; every lookup
 * gets that same mapper, whatever class is asked for.
 */
package io.swagger.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.ws.rs.ext.ContextResolver;

public class JacksonConfig implements ContextResolver<ObjectMapper>
{
    private final ObjectMapper objectMapper;

    public JacksonConfig()
    {
        objectMapper = new ObjectMapper()
                .setDateFormat(new RFC3339DateFormat());
    }

    @Override
    public ObjectMapper getContext(Class<?> arg0)
    {
        // Sets NON_NULL on the shared mapper and returns it, so null fields are left out of the
        // JSON output.
        return objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }
}
