package dcv.sm.filters;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.ws.rs.NameBinding;

/**
 * Specifies whether to throttle API requests.
 */
@NameBinding
@Retention(RetentionPolicy.RUNTIME)
public @interface Throttling {
}
