/*
 * Stand-in for Forge 1.20.1's @SubscribeEvent, which is not served here: marks a method that the
 * event bus calls with the events of its parameter's type.
 */
package net.minecraftforge.eventbus.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubscribeEvent {
}
