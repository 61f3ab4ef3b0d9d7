package unnamed;

/**
 * Not very optimized char hashtable that is also very low on memory.
 * Used to map chars onto integers.
 */
public final class CharHashtable {

	/** Table of prime numbers to use as hash table sizes. */
	private static int[] PRIME_SIZES = {
		17, 37, 67, 131, 257, 521, 1031, 2053, 4099 };

	/** The size of the table. */
	private int size;

	/** Table of values of the hashtable. */
	private int[] values;

	/** Keys of the hashtable. */
	private char[] keys;

    /**
     * The size is the first listed prime not below twice entityCount. For example, 10 entities
     * gives 20, so the size is 37. Anything above 2049 entities throws.
     */
    public CharHashtable(int entityCount) {
		// compute the real size of the table
		// ensure there's enough room for twice
		// the number of objects that could be referenced
		int i = 0;
		for(int s = entityCount << 1; i < PRIME_SIZES.length && s > PRIME_SIZES[i]; i++) {}
		
        if(i >= PRIME_SIZES.length) {
            throw new RuntimeException("While creating CharHashtable: Specified capacity is too big!");
        }

		size = PRIME_SIZES[i];
		keys = new char[size];
		values = new int[size];
    }

	/**
	 * Insert a key with the specified value.
	 *
	 * @param key the key to be stored at the index.
	 * @param value value to associate with key for retrieval later.
	 */
	public final void put(char key, int value) {
		// compute the start index
		// the start index is the hash value
		int ca = 0;
		// A '\0' key marks an empty slot. Keys are not checked for duplicates, so putting a key
		// twice fills a second slot and get keeps returning the first value.
		int index = key % size;

		// search for an available slot
		for(;;) {
			if(keys[index] == '\0') {
				// we found a slot, store the key
				keys[index] = key;
				values[index] = value;
				break;
			} else {
				// keep trying until an open slot is found,
				// stepping by a second hash of the key
				index = (index + (key % (size - 1)) + 1) % size;

				// keep track of how many times we tried to
				// probe the table
				++ca;
			}

			// every slot has been probed
			if(ca == size) {
				throw new RuntimeException(
                "While inserting (" + key + ", " + value + "): " +
                "table is full!");
			}
		}
	}

    /**
     * Get the value associated with that character.
     *
     * @param key for which to lookup and retrive value.
     * @return value corresponding to key found, or the value in the first slot if not found.
     */
    public final int get(char key) {
        // A missing key prints a message and returns values[0], which a caller cannot tell apart
        // from a real value.
        int ca = 0;
        int index = key % size;
        for(;;) {
            if(keys[index] != key) {
                // probe the next slot
                index = (index + (key % (size - 1)) + 1) % size;
                // and increase the count track
                ++ca;
            } else {
                // found our value
                return values[index];
            }
            // Probing can stop at an empty slot because entries are never removed, so no chain has
            // gaps.
            if(keys[index] == '\0' || ca == size) {
				System.out.println("Key not found: '" + key + "' | " + (int) key);
                return values[0];
            }
        }
    }
}
