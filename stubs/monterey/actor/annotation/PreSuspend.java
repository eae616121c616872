// Stand-in for the Monterey runtime, which cannot be had: only the members that this project calls.
package monterey.actor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an actor's public method that the host calls before it suspends the actor.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PreSuspend {
}
