// Stand-in for the engine plugin's annotation (outside program): marks a static method that
// InitAnnotationLoader runs in the given process type.
package com.meta.p4n.tags;

import com.meta.p4n.tags.enums.initialize.ProcessType;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Initialize {
    ProcessType process();

    boolean async() default false;
}
