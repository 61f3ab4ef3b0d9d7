package unnamed;

public interface ByteBuffer {
    ByteBuffer wrap(byte[] buffer);
    byte[] toBytes();
    void setLength(int remainingBytes);
    int length();
}
