/*
 * Turns method calls on a typed client into SerializedCall messages sent to a service actor, and
 * blocks each caller until a matching SerializedResult arrives or a timeout elapses. invoke sends
 * a Method to invokeRemotely when the service type declares it, and otherwise runs it reflectively
 * on this client. invokeRemotely registers a future under a fresh correlation id and swaps each
 * callback argument for a SerializedCallback marker, keeping the real object in callbacks.
 * onResponse, fed by the actor's incoming messages, completes that future or forwards a callback
 * invocation to its CallbackSource. The two ConcurrentHashMaps are shared between the calling
 * threads and the thread delivering responses.
 */
package monterey.integration.noapi;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.SettableFuture;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.integration.noapi.CallbackProxying.CallbackSource;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.IdGenerator;

public class ProxyClient {
    private static final Logger LOG = new LoggerFactory().getLogger(ProxyClient.class);

    private final ActorContext actorContext;
    private final Class<?> type;
    private final String clientId;
    private final ActorRef serviceActorRef;
    private final long serviceCallsTimeoutInMillis;
    
    /**
     * Pending calls keyed by the correlation id sent in each SerializedCall; onResponse removes
     * the entry when its result arrives, so a second result with the same id is logged as
     * uncorrelated.
     */
    private final Map<String, SettableFuture<Object>> callFutures = new ConcurrentHashMap<String, SettableFuture<Object>>();
    /**
     * Local callback targets keyed by the callback correlation id made in invokeRemotely; remote
     * callback proxies send their calls back with that id, and onResponse looks them up here.
     */
    private final Map<String, CallbackProxying.CallbackSource> callbacks = new ConcurrentHashMap<String, CallbackProxying.CallbackSource>();
    
    public ProxyClient(ActorContext actorContext, Class<?> type, String clientId, ActorRef serviceActorRef, long serviceCallsTimeoutInMillis) {
        this.actorContext = actorContext;
        this.type = type;
        this.clientId = clientId;
        this.serviceActorRef = serviceActorRef;
        this.serviceCallsTimeoutInMillis = serviceCallsTimeoutInMillis;
    }
    
    /**
     * Invokes the method remotely if it is on the service type, otherwise on this client.
     */
    public Object invoke(Method m, Object[] args) throws Throwable {
        // An empty index array means no argument is treated as a callback, so every argument is
        // sent as it is.
        return invoke(m, args, new int[0]);
    }

    public Object invoke(Method m, List<Object> args, int[] callbackArgIndexes) throws Throwable {
        return invoke(m, args.toArray(), callbackArgIndexes);
    }

    public Object invoke(Method m, Object[] args, int[] callbackArgIndexes) throws Throwable {
        // The service type is checked first, so a method present on both the service type and this
        // class is sent remotely.
        if (isMethodOnInterface(m)) {
            return invokeRemotely(m, args, callbackArgIndexes);
        } else if (isMethodOnThis(m)) {
            return invokeOnThis(m, args);
        } else {
            throw new IllegalArgumentException("Unknown method " + m.getName() + "(" + Arrays.toString(m.getParameterTypes())
                    + ") on " + type + " or proxy");
        }
    }

    public void onResponse(Object data) {
        if (LOG.isTraceEnabled()) LOG.trace("Proxy-client %s:%s received response from %s: %s", actorContext.getSelf(),
                clientId, serviceActorRef, data);
        if (data instanceof SerializedResult) {
            String correlationId = ((SerializedResult)data).getCorrelationId();
            // remove rather than get, so each future is completed at most once.
            SettableFuture<Object> callFuture = callFutures.remove(correlationId);
            
            if (callFuture == null) {
                LOG.warn("Proxy-client %s:%s received uncorrelated result from %s: %s", 
                        actorContext.getSelf(), clientId, serviceActorRef, data);
            } else {
                if (((SerializedResult)data).getType() == SerializedResult.ResultType.SUCCESS) {
                    callFuture.set(((SerializedResult)data).getResult());
                } else {
                    callFuture.setException(((SerializedResult)data).getException());
                }
            }
            
        } else if (data instanceof SerializedCall) {
            // This is a callback correlation id, not a call id: the callback proxy on the service
            // side sends its SerializedCall back here when the service invokes a callback
            // argument.
            String correlationId = ((SerializedCall)data).getCorrelationId();
            CallbackSource localCallback = callbacks.get(correlationId);
            if (localCallback == null) {
                throw new IllegalStateException("Client " + clientId + " received call with correlationId" + correlationId + ", but no corresponding callback registered");
            }
            localCallback.invoke((SerializedCall)data);
        } else {
            throw new IllegalArgumentException("Invalid response type: " +
                    "type=" + (data != null ? data.getClass().getCanonicalName() : "") + "; value=" + data);
        }
    }
    
    private Object invokeRemotely(Method m, Object[] args, int[] callbackArgIndexes) throws Throwable {
        checkNotNull(m, "method");
        // A null args counts as zero arguments; for example a two-parameter method with args null
        // fails with "expected 2 arguments, but received 0".
        checkArgument(((args != null) ? args.length : 0) == m.getParameterTypes().length,
                "expected " + m.getParameterTypes().length + " arguments, but received " + ((args != null) ? args.length : 0));
        
        if (callbackArgIndexes.length > 0) {
            // Cloned so that replacing callback arguments does not alter the caller's array.
            args = args.clone();
            for (int index : callbackArgIndexes) {
                Object callback = args[index];
                String callbackCorrelationId = IdGenerator.makeRandomId(8);
                CallbackSource callbackSource = new CallbackSource(actorContext, clientId, callbackCorrelationId, callback);
                callbacks.put(callbackCorrelationId, callbackSource);
                // The real callback object stays local; only the actor ref, client id and callback
                // correlation id travel to the service.
                args[index] = callbackSource.newSerializedCallback();
            }
        }
        
        String correlationId = IdGenerator.makeRandomId(8);
        SettableFuture<Object> callFuture = SettableFuture.create();
        // The future is registered before sending, so a result that arrives quickly still finds
        // it.
        callFutures.put(correlationId, callFuture);
        SerializedCall serializedCall = new SerializedCall(clientId, correlationId, m, args, callbackArgIndexes);
        if (LOG.isTraceEnabled()) {
            LOG.trace("Proxy-client %s:%s sending to %s: %s", actorContext.getSelf(), clientId, serviceActorRef, serializedCall);
        }
        actorContext.sendTo(serviceActorRef, serializedCall);
        try {
            return callFuture.get(serviceCallsTimeoutInMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            LOG.warn(e, "Error when executing remote method: method=" + m.getName());
            // Rethrows the exception the service reported, as stored by setException in
            // onResponse, rather than the ExecutionException wrapper.
            throw e.getCause();
        } catch (InterruptedException e) {
            LOG.warn(e, "Error when executing remote method: method=" + m.getName());
            // Restores the interrupt flag before the checked exception is wrapped in a
            // RuntimeException.
            Thread.currentThread().interrupt();
            throw Throwables.propagate(e);
        } catch (TimeoutException e) {
            LOG.warn(e, "Timeout when executing remote method on " + serviceActorRef + " after " + serviceCallsTimeoutInMillis + "ms: method=" + m.getName());
            throw Throwables.propagate(e);
        }
    }
    
    private Object invokeOnThis(Method m, Object[] args) throws Throwable {
        return m.invoke(this, args);
    }

    private boolean isMethodOnInterface(Method m) {
        try {
            // getMethod throws NoSuchMethodException when no public method matches the name and
            // parameter types, which maps to false here.
            return type.getMethod(m.getName(), m.getParameterTypes()) != null;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private boolean isMethodOnThis(Method m) {
        try {
            return getClass().getMethod(m.getName(), m.getParameterTypes()) != null;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
