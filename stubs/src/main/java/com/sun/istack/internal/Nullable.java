/*
 * Stand-in for the JDK 8 internal annotation com.sun.istack.internal.Nullable, which later JDKs
 * do not ship. 001_util's and 003_util's Migrator import it to mark a parameter that may be null.
 */
package com.sun.istack.internal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD})
public @interface Nullable {
}
