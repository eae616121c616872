/*
 * Runs a plain WordService object behind a ProxyServiceActor and calls it from a ClientActor, all
 * in one LocalVenue. The client's ProxyClient turns ordinary interface calls, made through the
 * proxy that newService builds, into messages to the service actor. Replies come back through the
 * client's onMessage. main shouts each line of standard input, then announces all lines to a
 * PrintingListener, and suspends both actors.
 */
package monterey.example;

import com.google.common.base.Throwables;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import monterey.actor.Actor;
import monterey.actor.ActorContext;
import monterey.actor.ActorRef;
import monterey.actor.LocalVenue;
import monterey.actor.MessageContext;
import monterey.integration.noapi.ProxyClient;
import monterey.integration.noapi.ProxyServiceActor;

/**
 * Serves a plain object from a ProxyServiceActor and calls it from a client actor, for each word read from standard input.
 */
public class NoApiExample {

    /** The service, with no Monterey API. */
    public interface WordService {
        String shout(String word);

        int announce(List<String> words, WordListener listener);
    }

    /** Told of each word; called back on the client's side. */
    public interface WordListener {
        void onWord(String word);
    }

    /** The plain object behind the service. */
    public static class SimpleWordService implements WordService {
        @Override
        public String shout(String word) {
            // An empty line fails here; the caller gets this exception wrapped, so main prints the
            // root cause's message.
            if (word.isEmpty()) {
                throw new IllegalArgumentException("empty word");
            }
            // For example "alpha" gives "ALPHA!".
            return word.toUpperCase() + "!";
        }

        @Override
        public int announce(List<String> words, WordListener listener) {
            for (String word : words) {
                listener.onWord(word);
            }
            // The count equals the number of onWord calls made above; an empty list makes none and
            // returns 0.
            return words.size();
        }
    }

    /** Prints each word it is told of; public, as the proxy-service invokes it by reflection. */
    public static class PrintingListener implements WordListener {
        @Override
        public void onWord(String word) {
            System.out.println("callback: " + word);
        }
    }

    /** Actor on the caller's side: makes the ProxyClient and hands it every message. */
    public static class ClientActor implements Actor {
        private final ActorRef serviceRef;
        private final long timeoutInMillis;
        /**
         * Set in init on the actor's thread but read on the caller's thread by the proxy handler,
         * hence volatile; null until init has run.
         */
        private volatile ProxyClient proxyClient;

        public ClientActor(ActorRef serviceRef, long timeoutInMillis) {
            this.serviceRef = serviceRef;
            this.timeoutInMillis = timeoutInMillis;
        }

        @Override
        public void init(ActorContext context) {
            proxyClient = new ProxyClient(context, WordService.class, "example-client", serviceRef, timeoutInMillis);
        }

        @Override
        public void onMessage(Object payload, MessageContext messageContext) {
            // Every payload goes to onResponse; the tests show it throws for anything but a
            // result, which LocalVenue then logs as a warning.
            proxyClient.onResponse(payload);
        }

        public ProxyClient getProxyClient() {
            return proxyClient;
        }

        public WordService newService() {
            // proxyClient is read at each call, not when the proxy is made. For announce the array
            // holds 1, the position of its listener argument; every other method, Object methods
            // included, goes through the plain invoke.
            return (WordService) Proxy.newProxyInstance(WordService.class.getClassLoader(), new Class<?>[] { WordService.class },
                    (proxy, method, args) -> method.getName().equals("announce")
                            ? proxyClient.invoke(method, args, new int[] { 1 })
                            : proxyClient.invoke(method, args));
        }
    }

    public static void main(String[] args) throws Exception {
        LocalVenue venue = new LocalVenue();
        Map<String, Object> serviceParams = new HashMap<String, Object>();
        serviceParams.put(ProxyServiceActor.DELEGATE_CLASSNAME_KEY, SimpleWordService.class.getName());
        ActorRef serviceRef = venue.startActor("word-service", new ProxyServiceActor(), serviceParams);
        ClientActor clientActor = new ClientActor(serviceRef, 10000);
        ActorRef clientRef = venue.startActor("word-client", clientActor, new HashMap<String, Object>());
        // Safe to build here because startActor returns only after the client's init has run.
        WordService service = clientActor.newService();

        List<String> words = new ArrayList<String>();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reads until end of input; every line, empty ones too, is kept for announce even when
        // shout fails.
        for (String word = in.readLine(); word != null; word = in.readLine()) {
            words.add(word);
            try {
                System.out.println(word + " -> " + service.shout(word));
            } catch (RuntimeException e) {
                // An empty line prints "error: empty word".
                System.out.println(word + " -> error: " + Throwables.getRootCause(e).getMessage());
            }
        }
        System.out.println("count: " + service.announce(words, new PrintingListener()));

        venue.suspendActor(clientRef);
        venue.suspendActor(serviceRef);
    }
}
