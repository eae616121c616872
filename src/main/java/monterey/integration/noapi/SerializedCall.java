/*
 * Carries a method call as data: client and correlation ids for routing the reply, the method name
 * with its parameter type names, the argument values, and the argument positions that hold
 * callback markers. ProxyClient and callback proxies build it from a Method, and ProxyService
 * resolves it back against a delegate's public methods.
 */
package monterey.integration.noapi;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serializable to enable sending a message to another actor that is expected to
 * invoke the call (on a delegate instance).
 * 
 * The method is serialized by storing the qualified names of the parameter types.
 */
public class SerializedCall implements Serializable {
    private static final long serialVersionUID = -951310047529612766L;
    
    private final String clientId;
    private final String correlationId;
    private final String methodName;
    private final List<String> paramTypes;
    private final Object[] args;
    private final int[] callbackArgIndexes;

    @Deprecated
    public SerializedCall(String clientId, Method method, Object[] args) {
        // Leaves the correlation id null, so a result for such a call cannot be matched to a
        // pending future in ProxyClient.
        this(clientId, null, method, args);
    }
    
    public SerializedCall(String clientId, String correlationId, Method method, Object[] args) {
        this(clientId, correlationId, method, args, new int[0]);
    }
    
    /** @param callbackArgIndexes - zero-based index of arguments that are callback objects */
    public SerializedCall(String clientId, String correlationId, Method method, Object[] args, int[] callbackArgIndexes) {
        this.clientId = clientId;
        this.correlationId = correlationId;
        
        this.methodName = method.getName();
        this.callbackArgIndexes = callbackArgIndexes;
        // The Class.getName form is used, for example "java.lang.String", or "[I" for int[], and
        // ProxyService compares against it exactly.
        paramTypes = new ArrayList<String>(method.getParameterTypes().length);
        for (Class<?> paramType : method.getParameterTypes()) {
            paramTypes.add(paramType.getName());
        }
        
        // The array is stored as passed, not copied.
        this.args = args;
    }
    
    public String getClientId() {
        return clientId;
    }
    public String getCorrelationId() {
        return correlationId;
    }
    public String getMethodName() {
        return methodName;
    }
    public List<String> getParamTypes() {
        return paramTypes;
    }
    public Object[] getArgs() {
        return args;
    }
    public int[] getCallbackArgIndexes() {
        return callbackArgIndexes;
    }
    
    @Override
    public String toString() {
        // For example method foo, client c1, correlation id ab12 and callback index 0 give "foo on
        // c1.ab12, callbackArgs=[0]".
        return methodName + " on " + clientId + "." + correlationId 
                + ((callbackArgIndexes != null && callbackArgIndexes.length > 0) ? ", callbackArgs=" + Arrays.toString(callbackArgIndexes) : "");
    }
}
