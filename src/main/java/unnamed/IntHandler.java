/*
 * Callback contract that receives a single int value through update.
 */
package unnamed;

public interface IntHandler {
    public abstract void update(int value);
}
