// Stand-in for the engine plugin's annotation (outside program): tags a static field of the plugin's
// core.export.init.Env with the environment value it holds.
package com.meta.p4n.tags;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Environment {
    String tag();
}
