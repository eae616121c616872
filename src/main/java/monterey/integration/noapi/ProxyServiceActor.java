/*
 * Hosts a service object as an actor: each incoming SerializedCall runs through a ProxyService and
 * is answered to the message source with a SerializedResult carrying the call's client id and
 * correlation id. init must run before messages arrive. It resolves the delegate, builds the
 * ProxyService and registers the actor's context in ActorRegistry, so that callback proxies on
 * this JVM can send back through it. The PreSuspend hook removes that registration.
 */
package monterey.integration.noapi;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.MessageContext;
import monterey.actor.annotation.PreSuspend;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;

/**
 * Actor that invokes incoming SerializedCalls on a delegate, and replies to the sender with a SerializedResult.
 */
public class ProxyServiceActor implements Actor {
    private static final Logger LOG = new LoggerFactory().getLogger(ProxyServiceActor.class);

    public static final String DELEGATE_CLASSNAME_KEY = "DELEGATE_CLASSNAME";
    public static final String FACTORY_METHOD_KEY = "FACTORY_METHOD";

    private Object delegate;

    private ProxyService proxyService;
    private ActorContext actorContext;
    
    public ProxyServiceActor() {
    }
    
    public ProxyServiceActor(Object delegate) {
        this.delegate = delegate;
    }
    
    /**
     * Sets the delegate implementation for the actor.
     * <p>
     * Must not be called after the actor is initialised.
     */
    public void setDelegate(Object delegate) {
        // proxyService is created only in init, so it serves as the initialised flag.
        Preconditions.checkState(proxyService == null, "Cannot set delegate after actor has been initialised");
        LOG.debug("Setting delegate for actor to instance %s", delegate);
        this.delegate = delegate;
    }
    
    public Object getDelegate() {
        // Reads through proxyService, so the result reflects clearDelegate, and it needs init to
        // have run.
        return proxyService.getDelegate();
    }
    
    /** Removes the delegate from the proxy-service. */
    @VisibleForTesting
    void clearDelegate() {
        proxyService.setDelegate(null);
    }

    @Override
    public void init(ActorContext actorContext) throws Exception {
        // A delegate from the constructor or setDelegate takes precedence over configuration.
        if (delegate == null) {
            String clazzName = (String) actorContext.getConfigurationParams().get(DELEGATE_CLASSNAME_KEY);
            String factoryMethodName = (String) actorContext.getConfigurationParams().get(FACTORY_METHOD_KEY);
            if (factoryMethodName != null) {
                Preconditions.checkNotNull(clazzName, DELEGATE_CLASSNAME_KEY + " must not be null if " + FACTORY_METHOD_KEY + " is set");
                // The factory method is looked up with no parameters and invoked with a null
                // target, so it must be a public static no-argument method of the named class.
                setDelegate(
                    getClass().getClassLoader().loadClass(clazzName).getMethod(factoryMethodName).invoke(null)
                );
            } else if (clazzName != null) {
                // Without a factory method, the class is created through its no-argument
                // constructor.
                setDelegate(getClass().getClassLoader().loadClass(clazzName).newInstance());
            }
        }
        Preconditions.checkState(delegate != null, "Delegate must be set");
        this.actorContext = actorContext;
        proxyService = new ProxyService(actorContext, delegate);
        // Keyed by this actor's own ref, which is the localRef a RemoteCallback uses to find the
        // context.
        ActorRegistry.getInstance().registerActorContext(actorContext.getSelf(), actorContext);
    }
        
    @PreSuspend
    public void unregisterContext() {
        ActorRegistry.getInstance().unregisterActor(actorContext.getSelf());
    }

    @Override
    public void onMessage(Object payload, MessageContext messageContext) {
        if (payload instanceof SerializedCall) {
            SerializedCall call = (SerializedCall) payload;
            LOG.debug("Received at %s, %s - %s", actorContext.getSelf(), call, call.getMethodName());
            try {
                Object result = proxyService.invoke(call);
                // The reply goes to whoever sent the call, where ProxyClient.onResponse completes
                // the waiting future by correlation id.
                actorContext.sendTo(messageContext.getSource(),
                        SerializedResult.success(call.getClientId(), call.getCorrelationId(), result));
            } catch (Exception e) {
                LOG.warn(e, "Error invoking %s on actor %s", call.getMethodName(), actorContext.getSelf());
                // The caught exception itself is sent, so the client rethrows this exception,
                // commonly the RuntimeException raised by ProxyService.
                actorContext.sendTo(messageContext.getSource(),
                        SerializedResult.exception(call.getClientId(), call.getCorrelationId(), e));
            }
        } else {
            String msg = "Unexpected message type: " +
                    (payload != null ? payload.getClass().getCanonicalName() : "null") + "; " + payload;
            LOG.warn(msg + "; throwing...");
            // Any other payload, including null, is rejected rather than answered.
            throw new IllegalStateException(msg);
        }
    }
}
