// Stand-in for the Monterey runtime, which cannot be had: it runs actors in this JVM and no more.
package monterey.actor;

import static com.google.common.base.Preconditions.checkArgument;

import com.google.common.base.Throwables;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import monterey.actor.annotation.PreSuspend;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;

/**
 * Host of actors in this JVM: each actor on its own single thread, with messages copied by Java serialization.
 */
public class LocalVenue {
    private static final Logger LOG = new LoggerFactory().getLogger(LocalVenue.class);

    private final Map<ActorRef, HostedActor> actors = new ConcurrentHashMap<ActorRef, HostedActor>();

    /** Starts the actor under the given name, and returns once its init has run; rethrows what init threw. */
    public ActorRef startActor(String name, Actor actor, Map<String, Object> configurationParams) throws Exception {
        ActorRef ref = new ActorRef(name);
        HostedActor hosted = new HostedActor(actor, new Context(ref, configurationParams));
        actors.put(ref, hosted);
        try {
            hosted.run(() -> {
                actor.init(hosted.context);
                return null;
            });
        } catch (Exception e) {
            actors.remove(ref);
            hosted.executor.shutdown();
            throw e;
        }
        return ref;
    }

    /** Calls the actor's public {@link PreSuspend} methods on its thread, then stops that thread and forgets the actor. */
    public void suspendActor(ActorRef ref) throws Exception {
        HostedActor hosted = actors.get(ref);
        checkArgument(hosted != null, "No actor %s", ref);
        hosted.run(() -> {
            for (Method method : hosted.actor.getClass().getMethods()) {
                if (method.isAnnotationPresent(PreSuspend.class)) {
                    method.invoke(hosted.actor);
                }
            }
            return null;
        });
        hosted.executor.shutdown();
        actors.remove(ref);
    }

    private static Object copy(Object payload) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(payload);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Cannot send " + payload, e);
        }
    }

    private static class HostedActor {
        final Actor actor;
        final Context context;
        final ExecutorService executor = Executors.newSingleThreadExecutor();

        HostedActor(Actor actor, Context context) {
            this.actor = actor;
            this.context = context;
        }

        /** Runs the task on the actor's thread and waits for it; rethrows what it threw. */
        void run(Callable<Void> task) throws Exception {
            try {
                executor.submit(task).get();
            } catch (ExecutionException e) {
                Throwables.throwIfInstanceOf(e.getCause(), Exception.class);
                throw Throwables.propagate(e.getCause());
            }
        }
    }

    private class Context implements ActorContext {
        private final ActorRef self;
        private final Map<String, Object> configurationParams;

        Context(ActorRef self, Map<String, Object> configurationParams) {
            this.self = self;
            this.configurationParams = configurationParams;
        }

        @Override
        public ActorRef getSelf() {
            return self;
        }

        @Override
        public Map<String, Object> getConfigurationParams() {
            return configurationParams;
        }

        /** Queues a serialized copy of the payload to the target's thread. */
        @Override
        public void sendTo(ActorRef target, Object payload) {
            HostedActor hosted = actors.get(target);
            checkArgument(hosted != null, "No actor %s", target);
            Object copy = copy(payload);
            MessageContext messageContext = () -> self;
            hosted.executor.execute(() -> {
                try {
                    hosted.actor.onMessage(copy, messageContext);
                } catch (RuntimeException e) {
                    LOG.warn(e, "Actor %s failed on message from %s: %s", target, self, copy);
                }
            });
        }
    }
}
