/*
 * Marks a field as a developer toggle, kept at runtime, with a name, a description, a default
 * value and optional choices.
 */
package com.meta.box.assist.function.pandora;

import androidx.annotation.Keep;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Keep
@Target({ElementType.FIELD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface DevPandoraToggle {
    String name();

    String desc();

    // Choices for the toggle; empty unless the annotation sets them.
    String[] selectArray() default {};

    String defValue();
}
