// Stand-in for the Monterey runtime, which cannot be had: only the members that this project calls.
package monterey.actor;

/**
 * What the host tells an actor about a message beside its payload.
 */
public interface MessageContext {
    ActorRef getSource();
}
