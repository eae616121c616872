/*
 * Checks that a listener passed as an argument is called back on the caller's side. Builds a
 * remote callback proxy, copies it to another actor by serialization, and checks that calling the
 * copy sends a SerializedCall to the source. Also checks that a proxy answers Object methods
 * without sending anything.
 */
package monterey.integration.noapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.example.NoApiExample.WordListener;

/**
 * Callback arguments: called back on the client's side, through proxies that survive serialization.
 */
public class CallbackProxyingTest extends VenueTestSupport {

    /** Keeps the words it is told of. */
    public static class RecordingListener implements WordListener {
        /**
         * Synchronized because onWord may run on a thread other than the test's.
         */
        final List<String> words = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void onWord(String word) {
            words.add(word);
        }
    }

    @Test
    public void listenerIsCalledBackWithServiceArguments() throws Exception {
        List<String> words = Arrays.asList("alpha", "beta");
        RecordingListener listener = new RecordingListener();

        int count = startClient(startService(), 10000).newService().announce(new ArrayList<String>(words), listener);

        assertEquals(2, count);
        // Checked right after announce returns, so both callbacks must be recorded by then, in
        // list order.
        assertEquals(words, listener.words);
    }

    @Test
    public void serializedProxyFindsContextAndCallsSource() throws Exception {
        RecordingActor source = new RecordingActor();
        ActorRef sourceRef = start("source", source, new HashMap<String, Object>());
        ActorContext serviceContext = ActorRegistry.getInstance().getActorContext(startService());
        WordListener proxy = CallbackProxying.newRemoteCallback(WordListener.class,
                new CallbackProxying.SerializedCallback(sourceRef, "client", "callback-1"), serviceContext);

        RecordingActor courier = new RecordingActor();
        ActorRef courierRef = start("courier", courier, new HashMap<String, Object>());
        serviceContext.sendTo(courierRef, proxy);
        // Suspending waits until the courier has handled the queued message, so payloads.get(0) is
        // the deserialized copy of the proxy.
        suspend(courierRef);

        ((WordListener) courier.payloads.get(0)).onWord("alpha");
        // Likewise waits for the call sent by onWord to reach the source.
        suspend(sourceRef);

        SerializedCall call = (SerializedCall) source.payloads.get(0);
        assertEquals("callback-1", call.getCorrelationId());
        assertEquals("onWord", call.getMethodName());
        assertArrayEquals(new Object[] { "alpha" }, call.getArgs());
    }

    @Test
    public void objectMethodsAreAnsweredLocally() throws Exception {
        RecordingActor source = new RecordingActor();
        ActorRef sourceRef = start("source", source, new HashMap<String, Object>());
        WordListener proxy = CallbackProxying.newRemoteCallback(WordListener.class,
                new CallbackProxying.SerializedCallback(sourceRef, "client", "callback-1"), source.context);
        // Works only because the callback is a java.lang.reflect.Proxy; the handler's own hashCode
        // and toString are the expected answers.
        Object handler = Proxy.getInvocationHandler(proxy);

        assertEquals(handler.hashCode(), proxy.hashCode());
        assertEquals(handler.toString(), proxy.toString());
        assertTrue(proxy.equals(proxy));
        suspend(sourceRef);
        // No payload after suspend shows that none of the three calls sent a message.
        assertEquals(0, source.payloads.size());
    }
}
