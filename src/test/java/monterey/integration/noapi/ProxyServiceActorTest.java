/*
 * Starts ProxyServiceActor with its delegate given by class name, by factory method or by
 * constructor, and checks the calls that fail once it runs. Also checks that a running service's
 * context is registered in ActorRegistry and removed on suspend.
 */
package monterey.integration.noapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import monterey.actor.ActorRef;
import monterey.example.NoApiExample.SimpleWordService;
import monterey.example.NoApiExample.WordService;

/**
 * Serving a plain object from a ProxyServiceActor: how its delegate is given, and the rules of its life.
 */
public class ProxyServiceActorTest extends VenueTestSupport {

    /** Factory method named by FACTORY_METHOD_KEY on this class. */
    public static WordService newWordService() {
        return new SimpleWordService();
    }

    /**
     * Starts a fresh client, named "client", on each call.
     */
    private String shoutThrough(ActorRef serviceRef) throws Exception {
        return startClient(serviceRef, 10000).newService().shout("hi");
    }

    @Test
    public void servesDelegateGivenByClassName() throws Exception {
        Map<String, Object> params = ImmutableMap.<String, Object>of(
                ProxyServiceActor.DELEGATE_CLASSNAME_KEY, SimpleWordService.class.getName());
        assertEquals("HI!", shoutThrough(start("service", new ProxyServiceActor(), params)));
    }

    @Test
    public void servesDelegateMadeByFactoryMethod() throws Exception {
        // The named class is this test class, not a WordService; the delegate is whatever its
        // static newWordService returns.
        Map<String, Object> params = ImmutableMap.<String, Object>of(
                ProxyServiceActor.DELEGATE_CLASSNAME_KEY, getClass().getName(),
                ProxyServiceActor.FACTORY_METHOD_KEY, "newWordService");
        assertEquals("HI!", shoutThrough(start("service", new ProxyServiceActor(), params)));
    }

    @Test
    public void startFailsWithoutDelegate() {
        Map<String, Object> factoryOnly = ImmutableMap.<String, Object>of(ProxyServiceActor.FACTORY_METHOD_KEY, "newWordService");
        // Init fails and startActor rethrows it; the message must name the missing class key.
        NullPointerException e = assertThrows(NullPointerException.class,
                () -> start("service", new ProxyServiceActor(), factoryOnly));
        assertTrue(e.getMessage(), e.getMessage().contains(ProxyServiceActor.DELEGATE_CLASSNAME_KEY));

        // With no params at all, the failure is an IllegalStateException instead.
        assertThrows(IllegalStateException.class, () -> start("service", new ProxyServiceActor(), new HashMap<String, Object>()));
    }

    @Test
    public void refusesNewDelegateAndOtherMessagesOnceStarted() throws Exception {
        ProxyServiceActor actor = new ProxyServiceActor(new SimpleWordService());
        start("service", actor, new HashMap<String, Object>());

        // Both are called on the test thread, straight after start.
        assertThrows(IllegalStateException.class, () -> actor.setDelegate(new SimpleWordService()));
        assertThrows(IllegalStateException.class, () -> actor.onMessage("not a call", null));
    }

    @Test
    public void callFailsAfterDelegateCleared() throws Exception {
        ProxyServiceActor actor = new ProxyServiceActor(new SimpleWordService());
        ActorRef serviceRef = start("service", actor, new HashMap<String, Object>());
        // The call still reaches the service, and the missing delegate shows up at the caller as a
        // wrapped NullPointerException.
        actor.clearDelegate();

        RuntimeException e = assertThrows(RuntimeException.class, () -> shoutThrough(serviceRef));
        assertTrue(Throwables.getRootCause(e) instanceof NullPointerException);
    }

    @Test
    public void registersContextUntilSuspended() throws Exception {
        ActorRef serviceRef = startService();
        assertEquals(serviceRef, ActorRegistry.getInstance().getActorContext(serviceRef).getSelf());

        suspend(serviceRef);
        // Suspend, which also runs the actor's PreSuspend methods, leaves no context registered.
        assertNull(ActorRegistry.getInstance().getActorContext(serviceRef));
    }
}
