// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Logs each call of the method as an ApiLogEvent (written to the api log table).
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiLog {
    /** The title of the logged call. */
    String value() default "";
}
