/*
 * Base for these tests: starts actors in a fresh LocalVenue, records each one, and suspends those
 * still running after every test. Also supplies a recording actor that never replies.
 */
package monterey.integration.noapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.LocalVenue;
import monterey.actor.MessageContext;
import monterey.example.NoApiExample.ClientActor;
import monterey.example.NoApiExample.SimpleWordService;

/**
 * Starts a test's actors in a LocalVenue, joined the way the example joins them, and suspends them after the test.
 */
public abstract class VenueTestSupport {
    protected final LocalVenue venue = new LocalVenue();
    /**
     * Actors still running; suspend removes an entry, so each is suspended once.
     */
    private final List<ActorRef> started = new ArrayList<ActorRef>();

    protected ActorRef start(String name, Actor actor, Map<String, Object> configurationParams) throws Exception {
        ActorRef ref = venue.startActor(name, actor, configurationParams);
        started.add(ref);
        return ref;
    }

    protected ActorRef startService() throws Exception {
        // The delegate comes from the constructor, so no configuration params are needed.
        return start("service", new ProxyServiceActor(new SimpleWordService()), new HashMap<String, Object>());
    }

    protected ClientActor startClient(ActorRef serviceRef, long timeoutInMillis) throws Exception {
        // Returns the actor, not its ref, so tests can reach newService and getProxyClient.
        ClientActor client = new ClientActor(serviceRef, timeoutInMillis);
        start("client", client, new HashMap<String, Object>());
        return client;
    }

    /** Suspends the actor, once every message queued to it has been handled. */
    protected void suspend(ActorRef ref) throws Exception {
        started.remove(ref);
        venue.suspendActor(ref);
    }

    @After
    public void suspendAll() throws Exception {
        // Iterates a copy because suspend removes from started during the loop.
        for (ActorRef ref : new ArrayList<ActorRef>(started)) {
            suspend(ref);
        }
    }

    /** Actor that answers nothing, and keeps what it is sent. */
    public static class RecordingActor implements Actor {
        /**
         * Written on the actor's thread and read on the test's, hence synchronized.
         */
        final List<Object> payloads = Collections.synchronizedList(new ArrayList<Object>());
        volatile ActorContext context;

        @Override
        public void init(ActorContext context) {
            this.context = context;
        }

        @Override
        public void onMessage(Object payload, MessageContext messageContext) {
            payloads.add(payload);
        }
    }
}
