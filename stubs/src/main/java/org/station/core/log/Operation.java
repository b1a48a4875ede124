// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a controller's UserOperation argument: it is filled with the operation and the acting
 * account, and published as a UserOperationEvent when the call returns normally.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Operation {
    /** What is done, e.g. "医院添加". */
    String operate();

    /** What it is done to, e.g. "医院管理". */
    String target() default "";
}
