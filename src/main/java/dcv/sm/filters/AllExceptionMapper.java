/*
 * Turns any exception that reaches the JAX-RS layer into an HTTP response, choosing the status by
 * exception type. Client errors keep their own response, Jackson parse or mapping failures become
 * 400, and anything else becomes an empty 500.
 */
package dcv.sm.filters;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;

import lombok.extern.slf4j.Slf4j;

/**
 * ExceptionMapper for all type of exceptions.
 */
@Slf4j
public class AllExceptionMapper implements ExceptionMapper<Exception> {

    @Override
    public Response toResponse(final Exception exception) {
        if (exception instanceof ClientErrorException) {
            if (exception instanceof NotFoundException) {
                log.info("Resource not found: {}.", exception.getMessage());
            } else {
                log.info("A ClientError occurred: {}.", exception.getMessage());
            }
            // Reuses the response carried by the exception, so a NotFoundException keeps its 404
            // status.
            return ((ClientErrorException) exception).getResponse();
        } else if (exception instanceof JsonParseException || exception instanceof JsonMappingException) {
            log.info("A Json parse error occurred: {}.", exception.getMessage());
            return Response.status(Status.BAD_REQUEST).entity("An error occurred while parsing the input json.").build();
        } else {
            log.error("An unhandled exception occurred: {}.", exception.getMessage());
            // The full stack trace is written only when debug logging is on; otherwise just the
            // message is logged.
            if (log.isDebugEnabled()) {
                log.error("An unhandled exception occurred.", exception);
            }
            // No entity is attached, so the exception message is not returned to the client.
            return Response.status(Status.INTERNAL_SERVER_ERROR).build();
        }
    }

}
