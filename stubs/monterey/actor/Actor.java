// Stand-in for the Monterey runtime, which cannot be had: only the members that this project calls.
package monterey.actor;

/**
 * An actor, loaded and run by the host: initialised once, then given its messages one at a time.
 */
public interface Actor {
    void init(ActorContext context) throws Exception;

    void onMessage(Object payload, MessageContext messageContext);
}
