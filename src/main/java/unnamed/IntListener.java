package unnamed;

/**
 * An interface that's used for receiving integer values.
 */
public interface IntListener {

	/**
	 * Receives an integer value.
	 *
	 * @param value integer value.
	 */
	public void onValue(int value);
}
