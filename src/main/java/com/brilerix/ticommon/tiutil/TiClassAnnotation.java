/*
 * Runtime-visible annotation that tags a class with a byte id, which reflection can read at run
 * time.
 */
package com.brilerix.ticommon.tiutil;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TiClassAnnotation {
	byte id() default 0;
}
