package unnamed;

public final class ByteUtil {
    private static final char[] cc = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    final static int rotateLeft(int i, int j) {
        return (i << j) | (i >>> (32 - j));
    }

    final static int addInts(int i, int j) {
        return sumWords(i, j, 0, 0);
    }

    final static int sumWords(int i, int j, int k, int l) {
        return i + j + k + l;
    }

    public final static void copyBytes(byte[] dst, int dstPos, byte[] src, int srcPos, int len) {
        for (int i = 0; i < len; i++) {
            dst[dstPos + i] = src[srcPos + i];
        }
    }

    final static void intsToBytes(byte byteArray[], int intArray[], int n) {
        int cnt1 = 0;
        if (n % 4 != 0) {
            System.out.println("Error: int2byte(..., len), len not multiple of 4");
            System.out.println("Error: result will probably be wrong");
        }
        for (int i = 0; i < n; i += 4) {
            byteArray[i] = (byte) intArray[cnt1];
            byteArray[i + 1] = (byte) (intArray[cnt1] >>> 8);
            byteArray[i + 2] = (byte) (intArray[cnt1] >>> 16);
            byteArray[i + 3] = (byte) (intArray[cnt1] >>> 24);

            cnt1++;
        }
    }

    final static void bytesToInts(int intArray[], byte byteArray[], int pos, int n) {
        int cnt1 = 0;
        int g = pos;
        while (g < (pos + 64)) {
            intArray[cnt1] = (byteArray[g] & 0xFF) | (byteArray[g + 1] & 0xFF) << 8 | ((byteArray[g + 2] & 0xFF) << 16) | ((byteArray[g + 3] & 0xFF) << 24);
            g += 4;
            cnt1++;
        }
    }
}
