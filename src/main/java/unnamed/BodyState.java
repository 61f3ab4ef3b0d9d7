/*
 * Holds an id, kind, flag bits and integer position for a SimpleAnimation, and writes them to and
 * reads them from a binary stream in one fixed field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// maintain some state information for saving in binary form
public final class BodyState implements unnamed.Persistable {

    public static int nextId = 0;
    public int id = -1;
    public byte kind;
    public short flags;
    public int posX;
    public int posY;
    private SimpleAnimation body;

    public BodyState(SimpleAnimation body) {
        this.body = body;
    }

    public final void register() {
        body.releaseParticle(this);
    }

    public final boolean isActive() {
        return body.loop;
    }


    /**
     * Takes the class-wide counter and advances it, so successive calls give 0, 1, 2 while nextId
     * starts at 0; id stays -1 until this runs.
     */
    public final void assignId() {
        id = nextId++;
    }


    public final byte getKind() {
        return -1;
    }

    /**
     * Layout is int id, byte kind, int posX, int posY, short flags, 15 bytes in all; load reads
     * them back in the same order.
     */
    public final void save(DataOutputStream dos) throws IOException {
        dos.writeInt(id);
        dos.writeByte(kind);
        dos.writeInt(posX);
        dos.writeInt(posY);
        dos.writeShort(flags);
    }

    public final void load(DataInputStream dis) throws IOException {
        id = dis.readInt();
        kind = dis.readByte();
        posX = dis.readInt();
        posY = dis.readInt();
        flags = dis.readShort();
    }
}
