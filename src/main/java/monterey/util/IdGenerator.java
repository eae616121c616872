/*
 * Builds a string of the given length, each character drawn at random from the 62 letters and
 * digits with the current thread's ThreadLocalRandom.
 */
package monterey.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Makes random ids of letters and digits.
 */
public class IdGenerator {
    private static final String CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    public static String makeRandomId(int length) {
        StringBuilder id = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            id.append(CHARACTERS.charAt(ThreadLocalRandom.current().nextInt(CHARACTERS.length())));
        }
        return id.toString();
    }
}
