/*
 * Adapts Kotlin's random API to Java's per-thread generator, looked up anew on every call.
 */
package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/** Supplies the current thread's {@link ThreadLocalRandom}. */
public final class RandomProvider extends kotlin.random.AbstractPlatformRandom {
    @Override
    public Random getImpl() {
        return ThreadLocalRandom.current();
    }
}
