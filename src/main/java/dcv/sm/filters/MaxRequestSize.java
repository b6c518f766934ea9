package dcv.sm.filters;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.ws.rs.NameBinding;

/**
 * Specifies the maximum accepted request size.
 */
@NameBinding
@Retention(RetentionPolicy.RUNTIME)
public @interface MaxRequestSize {
}
