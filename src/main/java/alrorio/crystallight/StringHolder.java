package alrorio.crystallight;

import alrorio.crlengine.Utils;

/**
 * The licence dialog's strings, kept encoded.
 */
public class StringHolder {
    // Encoded strings 0..16 (placeholder values); the last 4 bytes of each are the decoding key
    private static final byte[][] encodedStrings = new byte[17][8];

    public static String getString(int index) {
        byte[] encoded = encodedStrings[index];
        byte[] data = new byte[encoded.length - 4];
        byte[] dcode = new byte[4];

        System.arraycopy(encoded, encoded.length - 4, dcode, 0, 4);
        System.arraycopy(encoded, 0, data, 0, data.length);
        Utils.decodeByteArray(data, dcode, data.length);
        return new String(data);
    }
}
