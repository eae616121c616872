/*
 * Executes a SerializedCall against a delegate object by finding the public method whose name and
 * parameter type names match, then invoking it reflectively. Arguments listed as callback indexes
 * arrive as SerializedCallback markers and are replaced by proxies that send calls back to the
 * callback's owner, so the delegate sees an ordinary object of the parameter type. The same class
 * also runs on the client side inside CallbackSource, where the delegate is the local callback
 * object.
 */
package monterey.integration.noapi;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Throwables;

import java.lang.reflect.Method;
import java.util.List;

import monterey.actor.ActorContext;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;

/**
 * Invokes SerializedCall objects on a service.
 */
public class ProxyService {
    private static final Logger LOG = new LoggerFactory().getLogger(ProxyService.class);
    
    private final ActorContext actorContext;
    private Object delegate;

    public ProxyService(ActorContext actorContext) {
        this.actorContext = actorContext;
    }
    
    public ProxyService(ActorContext actorContext, Object delegate) {
        this.actorContext = actorContext;
        this.delegate = checkNotNull(delegate, "delegate");
    }

    public Object invoke(SerializedCall call) {
        try {
            // The one-argument constructor and setDelegate(null) leave delegate null; this check
            // turns that into a failure routed through the catch below.
            checkNotNull(delegate, this + " attempting to invoke call but delegate has not been set");

            Method m = findMethod(call.getMethodName(), call.getParamTypes());
            Object[] args = call.getArgs();
            
            if (call.getCallbackArgIndexes().length > 0) {
                int[] callbackArgIndexes = call.getCallbackArgIndexes();
                // Cloned so the call's own argument array keeps its SerializedCallback markers.
                Object[] argsWithCallbackProxies = args.clone();
                for (int index : callbackArgIndexes) {
                    ClassLoader classLoader = delegate.getClass().getClassLoader();
                    // The declared parameter type name is loaded through the delegate's class
                    // loader, so the proxy implements the type the delegate's method expects.
                    Class<?> clazz = classLoader.loadClass(call.getParamTypes().get(index));
                    CallbackProxying.SerializedCallback serializedCallback = (CallbackProxying.SerializedCallback) call.getArgs()[index];
                    Object remoteCallback = CallbackProxying.newRemoteCallback(clazz, serializedCallback, actorContext);
                    argsWithCallbackProxies[index] = remoteCallback;
                }
                args = argsWithCallbackProxies;
            }
            
            Object result = m.invoke(delegate, args);
            if (LOG.isTraceEnabled()) LOG.trace("Proxy-service %s, invoked %s on %s, result %s", actorContext.getSelf(), m, delegate, result);
            return result;
        } catch (Exception e) {
            LOG.warn(e, "Error in proxy-service %s, invoking %s on %s; rethrowing...", actorContext.getSelf(), call, delegate);
            // Checked exceptions, including the InvocationTargetException that wraps an exception
            // thrown by the delegate, come out wrapped in a RuntimeException; runtime exceptions
            // and errors pass through unchanged.
            throw Throwables.propagate(e);
        }
    }

    private Method findMethod(String name, List<String> paramTypes) throws NoSuchMethodException {
        for (Method m : delegate.getClass().getMethods()) {
            if (m.getName().equals(name) && (m.getParameterTypes().length == paramTypes.size())) {
                boolean match = true;
                for (int i = 0; match && i < m.getParameterTypes().length; i++) {
                    // Compares Class.getName values exactly, as SerializedCall recorded them; for
                    // example an int parameter must be "int" and a String "java.lang.String", with
                    // no widening or subtype matching. The first match in getMethods order wins.
                    if (!m.getParameterTypes()[i].getName().equals(paramTypes.get(i))) {
                        match = false;
                    }
                }
                if (match)
                    return m;
            }
        }
        throw new NoSuchMethodException("No matching method: " + name + "(" + paramTypes + "); type=" + delegate.getClass());
    }

    public void setDelegate(Object delegate) {
        LOG.debug("Set delegate to instance " + delegate);
        this.delegate = delegate;
    }

    public Object getDelegate() {
        return delegate;
    }
}
