/*
 * Converts a record to and from a byte buffer and carries its store id.
 */
package unnamed;

public interface StoreRecord {
    StoreRecord wrap(byte[] buffer);
    byte[] toBytes();
    void setRecordId(int recordId);
    int getRecordId();
}
