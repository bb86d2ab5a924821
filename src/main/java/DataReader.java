/*
 * Reads a resource held in memory: big-endian numbers, and strings as an unsigned 16-bit byte
 * count followed by that many one-byte characters.
 */
public final class DataReader {
    public byte[] data;
    public int length;
    public int position;

    public DataReader(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    public final byte readByte() {
        return data[position++];
    }

    public final short readShort() {
        return (short) ((data[position++] & 0xFF) << 8 | data[position++] & 0xFF);
    }

    public final int readInt() {
        return readShort() << 16 | readShort() & 0xFFFF;
    }

    /** An unsigned 16-bit count. */
    public final int readCount() {
        return readShort() & 0xFFFF;
    }

    public final String readString() {
        char[] chars = new char[readCount()];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (data[position++] & 0xFF);
        }
        return new String(chars);
    }
}
