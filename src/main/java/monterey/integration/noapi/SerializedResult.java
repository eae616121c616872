/*
 * Reply to one SerializedCall, matched back to its waiting caller by correlation id; the type says
 * whether result or throwable is meaningful, and the factory methods leave the other one null.
 */
package monterey.integration.noapi;

import java.io.Serializable;

public class SerializedResult implements Serializable {
    private static final long serialVersionUID = -2830318119972543027L;
    
    enum ResultType { SUCCESS, EXCEPTION }
    
    /**
     * ProxyServiceActor fills originId with the client id taken from the call it answers.
     */
    public static SerializedResult success(String originId, String correlationId, Object result) {
        return new SerializedResult(originId, correlationId, ResultType.SUCCESS, result, null);
    }
    
    public static SerializedResult exception(String originId, String correlationId, Throwable throwable) {
        return new SerializedResult(originId, correlationId, ResultType.EXCEPTION, null, throwable);
    }
    
    private final String originId;
    private final String correlationId;
    private final ResultType type;
    private final Throwable throwable;
    private final Object result;
    
    private SerializedResult(String originId, String correlationId, ResultType type, Object result, Throwable throwable) {
        this.originId = originId;
        this.correlationId = correlationId;
        this.type = type;
        this.result = result;
        this.throwable = throwable;
    }
    
    public String getOriginId() {
        return originId;
    }
    public String getCorrelationId() {
        return correlationId;
    }
    
    public ResultType getType() {
        return type;
    }
    public Object getResult() {
        return result;
    }
    public Throwable getException() {
        return throwable;
    }
    
    @Override
    public String toString() {
        // For example client c1, correlation id ab12 and a null success result give
        // "c1.ab12:SUCCESS:null".
        return originId + "." + correlationId + ":" + type + ":" + (type == ResultType.SUCCESS ? result : throwable);
    }
}
