package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/** Supplies the current thread's {@link ThreadLocalRandom}. */
public final class RandomProvider extends y9.a_2 {
    @Override
    public Random c() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        return random;
    }
}
