/*
 * Loads the OpenAPI yaml resource, serves it through GetDcvSessionManagerApi and parses the served
 * text as a tree. Each listed resource class is then read by reflection: for every method carrying
 * an HTTP verb other than OPTIONS, the class and method @Path values are joined and looked up
 * under paths in the yaml, and the 200 response schema and each body parameter schema are compared
 * by simple class name with the yaml's $ref names. The final count ties the number of checked
 * operations to the number of resource classes.
 */
package io.swagger.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

/**
 * The served OpenAPI yaml parses and describes every operation of the client-to-broker resources as they define it.
 */
class DcvSessionManagerApiYamlTest {
    /**
     * The final assertion needs exactly one non-OPTIONS operation in each of these classes.
     */
    private static final List<Class<?>> RESOURCES = List.of(DescribeSessionsApi.class, CreateSessionsApi.class,
            DeleteSessionsApi.class, SessionConnectionDataApi.class, SessionPermissionsApi.class, DescribeServersApi.class,
            GetSessionScreenshotsApi.class, OpenServersApi.class, CloseServersApi.class);

    @Test
    void yamlDescribesEveryOperationOfTheResources() throws Exception {
        final String yaml;
        try (InputStream is = getClass().getResourceAsStream("/dcv-session-manager-api.yaml")) {
            yaml = IOUtils.toString(is, StandardCharsets.UTF_8);
        }
        // getSwagger returns a response whose entity is the yaml text, read here through
        // YAMLMapper so it can be walked like JSON.
        final JsonNode api = new YAMLMapper().readTree((String) new GetDcvSessionManagerApi(yaml).getSwagger().getEntity());
        assertTrue(api.path("openapi").asText().startsWith("3."));

        int operations = 0;
        for (final Class<?> resource : RESOURCES) {
            for (final Method method : resource.getDeclaredMethods()) {
                final String verb = httpMethod(method);
                if (verb == null || "OPTIONS".equals(verb)) {
                    continue;
                }
                // Joins the class path with the method path, or with nothing if the method has
                // none, which must equal a key under paths in the yaml.
                final String path = resource.getAnnotation(Path.class).value()
                        + (method.isAnnotationPresent(Path.class) ? method.getAnnotation(Path.class).value() : "");
                final JsonNode operation = api.path("paths").path(path).path(verb.toLowerCase());
                assertTrue(operation.isObject(), verb + " " + path + " not in the yaml");
                operations++;

                // Uses the first @ApiResponse with code 200; orElseThrow fails the test if a
                // method declares none.
                final ApiResponse ok = Arrays.stream(method.getAnnotation(ApiResponses.class).value())
                        .filter(response -> "200".equals(response.responseCode())).findFirst().orElseThrow();
                assertEquals(ok.content()[0].schema().implementation().getSimpleName(),
                        refName(operation.path("responses").path("200").path("content").path("application/json")
                                .path("schema")), path);

                // Parameters without @Context or @PathParam are treated as the request body and
                // checked against its application/json schema.
                for (final Parameter parameter : method.getParameters()) {
                    if (!parameter.isAnnotationPresent(Context.class) && !parameter.isAnnotationPresent(PathParam.class)) {
                        assertBodySchema(parameter, operation.path("requestBody").path("content").path("application/json")
                                .path("schema"), path);
                    }
                }
            }
        }
        assertEquals(RESOURCES.size(), operations);
    }

    private static void assertBodySchema(final Parameter parameter, final JsonNode schema, final String path) {
        // A List body must be an array schema whose items reference the list's element class, for
        // example List<Foo> gives items ending in Foo.
        if (parameter.getType() == List.class) {
            assertEquals("array", schema.path("type").asText(), path);
            final Class<?> item = (Class<?>) ((ParameterizedType) parameter.getParameterizedType()).getActualTypeArguments()[0];
            assertEquals(item.getSimpleName(), refName(schema.path("items")), path);
        } else {
            assertEquals(parameter.getType().getSimpleName(), refName(schema), path);
        }
    }

    private static String refName(final JsonNode schema) {
        final String ref = schema.path("$ref").asText();
        // Keeps what follows the last slash, so a ref ending in /schemas/Session yields Session; a
        // missing $ref reads as empty text, and lastIndexOf returning -1 makes substring(0) return
        // it unchanged.
        return ref.substring(ref.lastIndexOf('/') + 1);
    }

    private static String httpMethod(final Method method) {
        // A JAX-RS verb annotation is recognised by the @HttpMethod meta-annotation on its type;
        // methods without one get null.
        return Arrays.stream(method.getAnnotations())
                .map(annotation -> annotation.annotationType().getAnnotation(HttpMethod.class))
                .filter(httpMethod -> httpMethod != null)
                .map(HttpMethod::value)
                .findFirst().orElse(null);
    }
}
