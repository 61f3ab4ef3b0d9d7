package unnamed;

/**
 * Shared static vector instances.
 */
public final class Queues {
    public static final Vec2 primaryQueue = new Vec2();
    public static final Vec2 secondaryQueue = new Vec2();

    static {
        // two further instances are created and discarded
        new Vec2();
        new Vec2();
    }
}
