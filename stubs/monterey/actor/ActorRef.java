// Stand-in for the Monterey runtime, which cannot be had: only the members that this project calls.
package monterey.actor;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.Serializable;

/**
 * Serializable reference to an actor, by its name.
 */
public final class ActorRef implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    public ActorRef(String name) {
        this.name = checkNotNull(name, "name");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ActorRef && name.equals(((ActorRef) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
