package unnamed;

public final class MD5Digest {
    private static ByteUtil nativeUtil = null;

    private static byte[] padding = new byte[64];

    private int[] state = new int[4];
    private int[] count = new int[2];
    private byte[] buffer = new byte[64];

    static {
        for (int i = 1; i < padding.length; i++) {
            padding[i] = 0;
        }

        padding[0] = (byte) 0x80;
    }

    public MD5Digest() {
        reset();
    }

    private void reset() {
        count[1] = count[0] = 0;
        state[0] = (int) 0x67452301;
        state[1] = (int) 0xefcdab89;
        state[2] = (int) 0x98badcfe;
        state[3] = (int) 0x10325476;

        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
    }

    public final synchronized void update(byte[] input, int total) {
        int bufferIndex, remaining;
        int i;

        bufferIndex = (count[0] >>> 3) & 0x3F;
        count[0] += (total << 3);
        if (count[0] < (total << 3)) {
            count[1] += 1;
        }

        count[1] += (total >>> 29);
        remaining = 64 - bufferIndex;
        if (total >= remaining) {
            ByteUtil.copyBytes(buffer, bufferIndex, input, 0, remaining);
            transformBlock(buffer, 0);

            for (i = remaining; i + 63 < total; i += 64) {
                transformBlock(input, i);
            }

            bufferIndex = 0;
        } else {
            i = 0;
        }

        ByteUtil.copyBytes(buffer, bufferIndex, input, i, total - i);
    }

    public final byte[] digest() {
        byte[] lengthBytes = new byte[8];
        byte[] digest = new byte[16];

        ByteUtil.intsToBytes(lengthBytes, count, 8);
        int padLength = (count[0] >>> 3) & 0x3F;
        if (padLength < 56) {
            padLength = 56 - padLength;
        } else {
            padLength = 120 - padLength;
        }

        update(padding, padLength);
        update(lengthBytes, 8);
        ByteUtil.intsToBytes(digest, state, 16);
        return digest;
    }

    private void transformBlock(byte[] block, int offset) {
        int localA = state[0];
        int localB = state[1];
        int localC = state[2];
        int localD = state[3];

        int[] m = new int[16];

        ByteUtil.bytesToInts(m, block, offset, 64);
        localA = roundF(localA, localB, localC, localD, m[0], 7, (int) 0xd76aa478);
        localD = roundF(localD, localA, localB, localC, m[1], 12, (int) 0xe8c7b756);
        localC = roundF(localC, localD, localA, localB, m[2], 17, 0x242070db);
        localB = roundF(localB, localC, localD, localA, m[3], 22, (int) 0xc1bdceee);
        localA = roundF(localA, localB, localC, localD, m[4], 7, (int) 0xf57c0faf);
        localD = roundF(localD, localA, localB, localC, m[5], 12, 0x4787c62a);
        localC = roundF(localC, localD, localA, localB, m[6], 17, (int) 0xa8304613);
        localB = roundF(localB, localC, localD, localA, m[7], 22, (int) 0xfd469501);
        localA = roundF(localA, localB, localC, localD, m[8], 7, 0x698098d8);
        localD = roundF(localD, localA, localB, localC, m[9], 12, (int) 0x8b44f7af);
        localC = roundF(localC, localD, localA, localB, m[10], 17, (int) 0xffff5bb1);
        localB = roundF(localB, localC, localD, localA, m[11], 22, (int) 0x895cd7be);
        localA = roundF(localA, localB, localC, localD, m[12], 7, 0x6b901122);
        localD = roundF(localD, localA, localB, localC, m[13], 12, (int) 0xfd987193);
        localC = roundF(localC, localD, localA, localB, m[14], 17, (int) 0xa679438e);
        localB = roundF(localB, localC, localD, localA, m[15], 22, 0x49b40821);
        localA = roundG(localA, localB, localC, localD, m[1], 5, (int) 0xf61e2562);
        localD = roundG(localD, localA, localB, localC, m[6], 9, (int) 0xc040b340);
        localC = roundG(localC, localD, localA, localB, m[11], 14, 0x265e5a51);
        localB = roundG(localB, localC, localD, localA, m[0], 20, (int) 0xe9b6c7aa);
        localA = roundG(localA, localB, localC, localD, m[5], 5, (int) 0xd62f105d);
        localD = roundG(localD, localA, localB, localC, m[10], 9, 0x02441453);
        localC = roundG(localC, localD, localA, localB, m[15], 14, (int) 0xd8a1e681);
        localB = roundG(localB, localC, localD, localA, m[4], 20, (int) 0xe7d3fbc8);
        localA = roundG(localA, localB, localC, localD, m[9], 5, 0x21e1cde6);
        localD = roundG(localD, localA, localB, localC, m[14], 9, (int) 0xc33707d6);
        localC = roundG(localC, localD, localA, localB, m[3], 14, (int) 0xf4d50d87);
        localB = roundG(localB, localC, localD, localA, m[8], 20, 0x455a14ed);
        localA = roundG(localA, localB, localC, localD, m[13], 5, (int) 0xa9e3e905);
        localD = roundG(localD, localA, localB, localC, m[2], 9, (int) 0xfcefa3f8);
        localC = roundG(localC, localD, localA, localB, m[7], 14, 0x676f02d9);
        localB = roundG(localB, localC, localD, localA, m[12], 20, (int) 0x8d2a4c8a);
        localA = roundH(localA, localB, localC, localD, m[5], 4, (int) 0xfffa3942);
        localD = roundH(localD, localA, localB, localC, m[8], 11, (int) 0x8771f681);
        localC = roundH(localC, localD, localA, localB, m[11], 16, 0x6d9d6122);
        localB = roundH(localB, localC, localD, localA, m[14], 23, (int) 0xfde5380c);
        localA = roundH(localA, localB, localC, localD, m[1], 4, (int) 0xa4beea44);
        localD = roundH(localD, localA, localB, localC, m[4], 11, 0x4bdecfa9);
        localC = roundH(localC, localD, localA, localB, m[7], 16, (int) 0xf6bb4b60);
        localB = roundH(localB, localC, localD, localA, m[10], 23, (int) 0xbebfbc70);
        localA = roundH(localA, localB, localC, localD, m[13], 4, 0x289b7ec6);
        localD = roundH(localD, localA, localB, localC, m[0], 11, (int) 0xeaa127fa);
        localC = roundH(localC, localD, localA, localB, m[3], 16, (int) 0xd4ef3085);
        localB = roundH(localB, localC, localD, localA, m[6], 23, 0x04881d05);
        localA = roundH(localA, localB, localC, localD, m[9], 4, (int) 0xd9d4d039);
        localD = roundH(localD, localA, localB, localC, m[12], 11, (int) 0xe6db99e5);
        localC = roundH(localC, localD, localA, localB, m[15], 16, 0x1fa27cf8);
        localB = roundH(localB, localC, localD, localA, m[2], 23, (int) 0xc4ac5665);
        localA = roundI(localA, localB, localC, localD, m[0], 6, (int) 0xf4292244);
        localD = roundI(localD, localA, localB, localC, m[7], 10, 0x432aff97);
        localC = roundI(localC, localD, localA, localB, m[14], 15, (int) 0xab9423a7);
        localB = roundI(localB, localC, localD, localA, m[5], 21, (int) 0xfc93a039);
        localA = roundI(localA, localB, localC, localD, m[12], 6, 0x655b59c3);
        localD = roundI(localD, localA, localB, localC, m[3], 10, (int) 0x8f0ccc92);
        localC = roundI(localC, localD, localA, localB, m[10], 15, (int) 0xffeff47d);
        localB = roundI(localB, localC, localD, localA, m[1], 21, (int) 0x85845dd1);
        localA = roundI(localA, localB, localC, localD, m[8], 6, 0x6fa87e4f);
        localD = roundI(localD, localA, localB, localC, m[15], 10, (int) 0xfe2ce6e0);
        localC = roundI(localC, localD, localA, localB, m[6], 15, (int) 0xa3014314);
        localB = roundI(localB, localC, localD, localA, m[13], 21, 0x4e0811a1);
        localA = roundI(localA, localB, localC, localD, m[4], 6, (int) 0xf7537e82);
        localD = roundI(localD, localA, localB, localC, m[11], 10, (int) 0xbd3af235);
        localC = roundI(localC, localD, localA, localB, m[2], 15, 0x2ad7d2bb);
        localB = roundI(localB, localC, localD, localA, m[9], 21, (int) 0xeb86d391);

        state[0] = ByteUtil.addInts(state[0], localA);
        state[1] = ByteUtil.addInts(state[1], localB);
        state[2] = ByteUtil.addInts(state[2], localC);
        state[3] = ByteUtil.addInts(state[3], localD);
    }

    private static int roundF(int a, int b, int c, int d, int x, int s, int t) {
        a = ByteUtil.sumWords(a, (b & c) | (d & ~b), x, t);
        a = ByteUtil.rotateLeft(a, s);

        return ByteUtil.addInts(a, b);
    }

    private static int roundG(int a, int b, int c, int d, int x, int s, int t) {
        a = ByteUtil.sumWords(a, (b & d) | (c & ~d), x, t);
        a = ByteUtil.rotateLeft(a, s);

        return ByteUtil.addInts(a, b);
    }

    private static int roundH(int a, int b, int c, int d, int x, int s, int t) {
        a = ByteUtil.sumWords(a, b ^ c ^ d, x, t);
        a = ByteUtil.rotateLeft(a, s);

        return ByteUtil.addInts(a, b);
    }

    private static int roundI(int a, int b, int c, int d, int x, int s, int t) {
        a = ByteUtil.sumWords(a, c ^ (b | ~d), x, t);
        a = ByteUtil.rotateLeft(a, s);

        return ByteUtil.addInts(a, b);
    }
}
