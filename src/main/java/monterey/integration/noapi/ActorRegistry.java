package monterey.integration.noapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import monterey.actor.ActorContext;
import monterey.actor.ActorRef;

/**
 * Registry of actor contexts (i.e. access to the actor's system) on the current jvm.
 *
 * Primarily useful so that remote objects (e.g. in remote method invocation). To wrap an incoming remote
 * callback in a local object, needs access to the recipient actor's context.
 */
public class ActorRegistry {
    /**
     * One instance per class loader, shared by every actor loaded through it, so a RemoteCallback
     * deserialized anywhere in it can find its actor's context again.
     */
    private final static ActorRegistry INSTANCE = new ActorRegistry();

    public static ActorRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * ConcurrentHashMap rejects null keys and values, so registering or looking up a null ref
     * throws NullPointerException.
     */
    private final Map<ActorRef, ActorContext> actorContexts = new ConcurrentHashMap<ActorRef, ActorContext>();

    public ActorContext getActorContext(ActorRef actorRef) {
        return actorContexts.get(actorRef);
    }

    public void registerActorContext(ActorRef actorRef, ActorContext actorContext) {
        actorContexts.put(actorRef, actorContext);
    }

    public void unregisterActor(ActorRef actorRef) {
        actorContexts.remove(actorRef);
    }
}
