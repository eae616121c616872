// Stand-in for the Monterey runtime, which cannot be had: only the members that this project calls.
package monterey.actor;

import java.util.Map;

/**
 * An actor's access to its host: its own ref, its configuration, and sending to other actors.
 */
public interface ActorContext {
    ActorRef getSelf();

    void sendTo(ActorRef target, Object payload);

    Map<String, Object> getConfigurationParams();
}
