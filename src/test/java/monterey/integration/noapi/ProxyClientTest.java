/*
 * Calls a served WordService through a ClientActor's ProxyClient and checks results, delegate
 * exceptions, timeouts, and the calls and messages the client refuses. Each test starts its actors
 * through VenueTestSupport, which suspends them afterwards.
 */
package monterey.integration.noapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Throwables;

import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

import monterey.actor.ActorRef;
import monterey.example.NoApiExample.WordService;

/**
 * Calling a served object through ProxyClient: results, failures, and what the client refuses.
 */
public class ProxyClientTest extends VenueTestSupport {

    /** Also serves the delegate given by the ProxyServiceActor's constructor. */
    @Test
    public void remoteCallReturnsResult() throws Exception {
        // shout("alpha") runs on the service's delegate and returns "ALPHA!".
        assertEquals("ALPHA!", startClient(startService(), 10000).newService().shout("alpha"));
    }

    @Test
    public void delegateExceptionReachesCaller() throws Exception {
        WordService service = startClient(startService(), 10000).newService();
        RuntimeException e = assertThrows(RuntimeException.class, () -> service.shout(""));
        // The delegate's IllegalArgumentException from an empty word arrives wrapped, so only its
        // root cause is checked.
        assertTrue(Throwables.getRootCause(e) instanceof IllegalArgumentException);
    }

    @Test
    public void callWithNoReplyTimesOut() throws Exception {
        ActorRef silentRef = start("silent", new RecordingActor(), new HashMap<String, Object>());
        // The recorder never replies, so with a 100 ms timeout the call fails with a
        // TimeoutException as direct cause.
        WordService service = startClient(silentRef, 100).newService();
        RuntimeException e = assertThrows(RuntimeException.class, () -> service.shout("alpha"));
        assertTrue(e.getCause() instanceof TimeoutException);
    }

    @Test
    public void methodsOffTheTypeRunOnClientOrAreRefused() throws Throwable {
        ProxyClient proxyClient = startClient(startService(), 10000).getProxyClient();
        // hashCode from Object is answered by the client itself, with null args for a method that
        // takes none.
        assertEquals(proxyClient.hashCode(), proxyClient.invoke(Object.class.getMethod("hashCode"), null));
        // String.length belongs neither to WordService nor to Object, so it is refused.
        assertThrows(IllegalArgumentException.class, () -> proxyClient.invoke(String.class.getMethod("length"), null));
    }

    @Test
    public void wrongArgumentCountIsRefusedBeforeSending() throws Exception {
        RecordingActor recorder = new RecordingActor();
        ActorRef recorderRef = start("recorder", recorder, new HashMap<String, Object>());
        ProxyClient proxyClient = startClient(recorderRef, 10000).getProxyClient();

        assertThrows(IllegalArgumentException.class, () -> proxyClient.invoke(WordService.class.getMethod("shout", String.class), new Object[0]));
        // Suspending waits for queued messages; an empty recorder proves the refusal came before
        // anything was sent.
        suspend(recorderRef);
        assertEquals(0, recorder.payloads.size());
    }

    @Test
    public void onResponseIgnoresUnknownResultsAndRefusesOtherMessages() throws Exception {
        ProxyClient proxyClient = startClient(startService(), 10000).getProxyClient();

        // A result whose correlation id matches no pending call is dropped without error.
        proxyClient.onResponse(SerializedResult.success("client", "unknown", "late"));
        assertThrows(IllegalStateException.class, () -> proxyClient.onResponse(
                new SerializedCall("client", "unknown", WordService.class.getMethod("shout", String.class), new Object[] { "alpha" })));
        assertThrows(IllegalArgumentException.class, () -> proxyClient.onResponse("not a response"));
    }
}
