package dcv.sm.filters;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.ws.rs.NameBinding;

/**
 * Specifies whether to measure API request stats.
 */
@NameBinding
@Retention(RetentionPolicy.RUNTIME)
public @interface MetricsLogger {
}
