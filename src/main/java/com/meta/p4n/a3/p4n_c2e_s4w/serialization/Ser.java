package com.meta.p4n.a3.p4n_c2e_s4w.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field MySer writes and reads: its stored name, and for maps the key and value types.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Ser {
    String name() default "";

    Class<?> key() default Object.class;

    Class<?> value() default Object.class;
}
