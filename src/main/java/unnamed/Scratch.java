package unnamed;

/**
 * Shared static vector instances.
 */
public final class Scratch {
    /**
     * Shared by every caller: contents last only until the next use.
     */
    public static final Vec2 oldPosition = new Vec2();
    public static final Vec2 carryOver = new Vec2();

    static {
        // two further instances are created and discarded
        new Vec2();
        new Vec2();
    }
}
