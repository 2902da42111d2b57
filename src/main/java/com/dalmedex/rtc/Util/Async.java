/*
 * Marker annotation for methods only, kept at runtime so reflection can read it; it declares no
 * elements.
 */
package com.dalmedex.rtc.Util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Async {
}
