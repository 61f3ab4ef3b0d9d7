/*
 * Contract for objects whose state is written to and read back from binary streams, tagged by a
 * kind byte.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Persistable
{
	void save(DataOutputStream out) throws IOException;
	void load(DataInputStream in) throws IOException;
	byte getKind();
}
