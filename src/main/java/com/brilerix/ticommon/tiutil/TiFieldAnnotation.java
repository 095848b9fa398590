/*
 * Runtime annotation for fields, carrying a byte id and a kind that says whether the field holds
 * an array and of what type.
 */
package com.brilerix.ticommon.tiutil;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TiFieldAnnotation {
	byte id() default 0;
	TiFieldType fieldtype() default TiFieldType.Object;

	/**
	 * Object is the default kind, used for fields that are not one of the listed array types.
	 */
	enum TiFieldType {
		StringArray, IntArray, LongArray, BytesArray, ObjectArray, Object
	}
}
