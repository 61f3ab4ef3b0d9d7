package unnamed;

/**
 * KeySequence -- mark objects with key sequences (triples or singular keys).
 * Hash value is calculated as sum of all key codes in sequence.
 */
public final class KeySequence {
	/** Array, containing key codes of sequence. */
	private int[] codes;    

    /** Reused buffer for formatting the keys. */
    private StringBuffer buffer = new StringBuffer();

	/**
	 * Constructs a new empty key sequence object.
	 */
	public KeySequence() {
		codes = new int[0];
	}

	/**
	 * Constructs the new 'KeySequence' object from specified key codes array.
	 */
	public KeySequence(int[] elements) {
		// The array is copied, so later changes to the caller's array do not affect this sequence.
		codes = new int[elements.length];
		System.arraycopy(elements, 0, codes, 0, elements.length);
	}

	/**
	 * Constructs new 'KeySequence' object with specified parameters stored as elements.
	 *
	 * @param one first key.
	 * @param two second key.
     * @param three third key.
	 */
	public KeySequence(int one, int two, int three) {
		codes = new int[3];
		codes[0] = one;
		codes[1] = two;
		codes[2] = three;
	}

	/**
	 * Sets each element of the sequence to zero.
	 * 
	 * @param   value  not used.
	 */
	public final void clear(int value) {
		// The argument is ignored.
		for(int i = 0; i < codes.length; i++) codes[i] = 0;
	}

	/**
	 * Removes first key from sequence, by shifting all other keys towards beginning.
	 */
	public final void removeFirst() {
		// The last key keeps its old value, so after the shift it appears twice. An empty sequence
		// is left unchanged.
		for(int i = 0; i < codes.length - 1; i++) codes[i] = codes[i + 1];
	}

	/**
	 * Sets key at specified index to given one.
	 * 
	 * @param   index     index of the key to set.
	 * @param   keyCode   code of the key to set.
	 */
	public final void setKey(int index, int keyCode) {
		if(index < 0 || index >= codes.length) {
			throw new RuntimeException("Invalid key sequence index.");	
		}
		codes[index] = keyCode;
	}

    /**
     * Convert the keys in this sequence into readable values
     * and place those values into a buffer.
     *
     * @return string buffer of the converted values.
     */
    public final StringBuffer formatKeys() {
        // The same buffer is returned on every call and is overwritten by the next one. Each key
        // is followed by a space, including the last.
        buffer.setLength(0);
		for(int i = 0; i < codes.length; i++) {
			buffer.append(codes[i]);
            buffer.append(' ');
        }
        return buffer;
    }

    public final int size() {
        return codes.length;
    }

	/**
	 * Compares this sequence with given object.
	 */
	public final boolean equals(Object object) {        
		KeySequence keys;
		if (object == null) return false;
		// A non-KeySequence argument fails the cast, prints a stack trace and yields false.
		try {
			keys = (KeySequence) object;
		} catch (Exception E) {
			E.printStackTrace();
			return false;
		}
		if(codes.length != keys.codes.length) return false;
		int i = 0;	
		for(; i < codes.length; i++) if(codes[i] != keys.codes[i]) break;
		if(i == codes.length) return true;
		return false;
	}
	
	/**
	 * Calculates hash value
	 */
	public final int hashCode() {
		// This is a plain sum, so sequences holding the same keys in any order collide. Equal
		// sequences always get equal hashes.
		int result = 0;
		for(int i = 0; i < codes.length; i++) result += codes[i];
		return result;
	}
}
