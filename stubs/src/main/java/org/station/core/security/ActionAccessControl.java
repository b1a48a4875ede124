// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An action of a module: when BasicConfig.enableActionAccessControl is on, only accounts whose
 * roles grant the action (or system administrators) may call the method.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ActionAccessControl {
    /** The action id. */
    String value();

    /** The action's name, shown in the role editor. */
    String name() default "";

    /** The module the action belongs to. */
    String module() default "";
}
