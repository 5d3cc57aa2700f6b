/*
 * Stand-in for Forge 1.20.1's @Mod, which Forge is not served here to provide: it marks the
 * class that Forge constructs for a mod id, and nothing reads it.
 */
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {

    /** The mod id. */
    String value();
}
