/*
 * Callback that receives a matched key sequence and an int parameter.
 */
package unnamed;

public interface CheatListener {
    void cheatResponse(KeySequence cheat, int param);
}
