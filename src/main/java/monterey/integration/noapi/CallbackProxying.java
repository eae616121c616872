package monterey.integration.noapi;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;

/**
 * Takes a real object, and an ActorRef, and gives an object that can be sent remotely and acts as a call-proxy
 *
 * E.g. if object b.id is calling a method a.foo(callbackArg), and :
 * <ul>
 * <li>a is class A in actor1
 * <li>b is class B in actor2
 * </ul>
 *
 * Then the method-call will be "forwarded" to actor 1 is so:
 * <ol>
 * <li>b calls a.foo(callbackArg), where callbackArg is real object on b.id and served by actor2
 * <li>The id of callbackArg is remoteCall0Id, and ActorRef is actor2
 * <li>a is automatically rewritten as proxy to call actor1, so the method-call to a goes to actor1
 * <li>actor1 has two local replacements:
 *   <ul>
 *   <li>duplicate of foo on the method in class A, but with the callbackArg object replaced with callbackArgReplacement
 *   <li>map of remoteCall0Id -> callbackArgReplacement, where callbackArgReplacement is a proxy for invoking
 *       on remoteCall0Id on actor2
 *   </ul>
 * </ol>
 */
public class CallbackProxying {
    private static final Logger LOG = new LoggerFactory().getLogger(CallbackProxying.class);

    public static <T> T newRemoteCallback(Class<T> clazz, SerializedCallback serializedCallback, ActorContext actorContext) {
        // The proxy is defined in CallbackProxying's class loader, so clazz must be visible from
        // it. Adding Serializable lets the proxy itself be serialized; its handler then drops the
        // ActorContext and looks it up again on first use.
        return (T) Proxy.newProxyInstance(CallbackProxying.class.getClassLoader(),
                new Class<?>[] { clazz, Serializable.class }, new RemoteCallback(serializedCallback, actorContext));
    }
    
    /**
     * Placed on the actor that is the source of the callbacks; invoking this will do the callbacks to the local object.
     */
    public static class CallbackSource {
        final ActorRef localActorRef;
        final String clientId;
        final String correlationId;
        final Object callback;
        final ProxyService invocationWrapper;

        /**
         * All four arguments must be non-null. The self ref is taken once, so every
         * SerializedCallback handed out names this actor as the target for callback calls.
         */
        public CallbackSource(ActorContext localActorContext, String clientId, String correlationId, Object callback) {
            checkNotNull(localActorContext, "localActorContext");
            this.localActorRef = localActorContext.getSelf();
            this.clientId = checkNotNull(clientId, "clientId");
            this.correlationId = checkNotNull(correlationId, "correlationId");
            this.callback = checkNotNull(callback, "callback");
            this.invocationWrapper = new ProxyService(localActorContext, callback);
        }
        
        // call this serially
        public void invoke(SerializedCall call) {
            // The call runs on the caller's thread through ProxyService; whatever the callback
            // method returns is discarded.
            LOG.debug("Callback %s@%s.%s, received call %s (on %s)",
                    localActorRef, clientId, correlationId, call.getMethodName(), callback);
            invocationWrapper.invoke(call);
        }
        
        /**
         * Carries only the actor ref and ids, never the callback object, so only these travel to
         * the service side.
         */
        public SerializedCallback newSerializedCallback() {
            return new SerializedCallback(localActorRef, clientId, correlationId);
        }
    }

    /**
     * Invocation handler that forwards calls on the proxy to the remote callback source, as SerializedCalls
     * sent from the local actor.
     */
    public static class RemoteCallback implements InvocationHandler, Serializable {
        private static final long serialVersionUID = -1579229556988318468L;
        
        /**
         * remoteRef is the actor holding the CallbackSource; localRef is the actor owning this
         * proxy, used to send calls and to find its context after deserialization.
         */
        private final ActorRef remoteRef;
        private final ActorRef localRef;
        private final String clientId;
        private final String correlationId;

        // transient so that cannot be serialized
        private transient volatile ActorContext actorContext;

        public RemoteCallback(SerializedCallback serializedCallback, ActorContext actorContext) {
            // Only serializedCallback itself is checked; its fields are copied as they are.
            checkNotNull(serializedCallback);
            this.remoteRef = serializedCallback.actorRef;
            this.clientId = serializedCallback.clientId;
            this.correlationId = serializedCallback.correlationId;
            this.actorContext = checkNotNull(actorContext, "actorContext");
            this.localRef = actorContext.getSelf();
        }
        
        /**
         * Matched by name only, so an interface method sharing a name with an Object method, such
         * as an overload of toString, runs locally and is never forwarded.
         */
        private final static Set<String> OBJECT_METHODS = new HashSet<String>();
        static {
            for (Method m : Object.class.getMethods()) OBJECT_METHODS.add(m.getName());
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            // Forwarded calls do not wait: the proxy returns null at once, and for a primitive
            // return type unboxing that null throws NullPointerException. Object methods other
            // than equals run on this handler, so hashCode and toString describe the
            // RemoteCallback, not the proxy.
            if (!OBJECT_METHODS.contains(m.getName())) {
                SerializedCall call = new SerializedCall(clientId, correlationId, m, args);
                LOG.debug("Callback %s received %s - %s", correlationId, call, call.getMethodName());
                getActorContext().sendTo(remoteRef, call);
                return null;
            } else {
                // support calling object methods like equals and hashCode; a proxy equals only itself
                return m.getName().equals("equals") ? proxy == args[0] : m.invoke(this, args);
            }
        }
        
        private ActorContext getActorContext() {
            // After deserialization actorContext is null; the first call looks it up by localRef
            // and throws if that actor has not registered or has unregistered. Concurrent first
            // calls may each look it up and store the result.
            if (actorContext == null) {
                this.actorContext = checkNotNull(ActorRegistry.getInstance().getActorContext(localRef), "No actor context for " + localRef);
            }
            return actorContext;
        }
    }
    
    /**
     * Wire form of a callback: the actor plus client and correlation ids, enough to address its
     * CallbackSource.
     */
    public static class SerializedCallback implements Serializable {
        private static final long serialVersionUID = -6552648221995490889L;
        
        final ActorRef actorRef;
        final String clientId;
        final String correlationId;
        SerializedCallback(ActorRef actorRef, String clientId, String correlationId) {
            this.actorRef = actorRef;
            this.clientId = clientId;
            this.correlationId = correlationId;
        }
    }
}
