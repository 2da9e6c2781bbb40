package TelviNex;

/**
 * Fixed-point trigonometry: angles use 4096 units per turn (1024 = 90 degrees) and sines, cosines
 * and asin inputs use 4096 = 1.0. CLDC 1.1 has no asin or atan2, so both are found by searching a
 * quarter-wave sine table.
 */
public class FixedMath {
    /**
     * SINE[i] = sin(i / 4096 turn) * 4096 for i = 0 to 1024.
     */
    private static final int[] SINE = new int[1025];

    static {
        for (int i = 0; i <= 1024; i++) {
            // floor(x + 0.5) rounds to nearest; the table runs from 0 at index 0 to 4096 at index
            // 1024.
            SINE[i] = (int) Math.floor(Math.sin(i * Math.PI / 2048) * 4096 + 0.5);
        }
    }

    public static int sin(int angle) {
        // Wraps any int, negatives included: -1024 becomes 3072.
        angle &= 4095;
        if (angle <= 1024) {
            return SINE[angle];
        }
        if (angle <= 2048) {
            return SINE[2048 - angle];
        }
        if (angle <= 3072) {
            return -SINE[angle - 2048];
        }
        return -SINE[4096 - angle];
    }

    public static int cos(int angle) {
        // A quarter turn ahead: cos(0) is sin(1024), 4096.
        return sin(angle + 1024);
    }

    /**
     * Angle from -1024 to 1024 whose sine is value; values outside -4096..4096 are clamped.
     */
    public static int asin(int value) {
        if (value > 4096) {
            value = 4096;
        } else if (value < -4096) {
            value = -4096;
        }
        // The cosine is taken from the value itself, so the search stays exact near +-1024 where
        // the sine table is flat.
        return atan2(value, (int) Math.floor(Math.sqrt(4096.0 * 4096.0 - (double) value * value) + 0.5));
    }

    /**
     * Angle of the vector (x, y), from -2048 to 2048; atan2(0, 0) is 0.
     */
    public static int atan2(int y, int x) {
        // Taken in long so that Integer.MIN_VALUE gets a positive magnitude.
        long ax = Math.abs((long) x);
        long ay = Math.abs((long) y);
        int angle;
        if (ay <= ax) {
            angle = octant(ay, ax);
        } else {
            // Above 45 degrees the search runs on the swapped ratio and the result is mirrored
            // about 1024.
            angle = 1024 - octant(ax, ay);
        }
        if (x < 0) {
            angle = 2048 - angle;
        }
        // y of 0 with negative x gives 2048, not -2048.
        return y < 0 ? -angle : angle;
    }

    /**
     * Angle from 0 to 512 whose tangent is nearest to n / d, for 0 <= n <= d. sin(a) * d - cos(a) * n
     * grows with a and is proportional to the sine of the error, so the search takes the a where it
     * is nearest to zero.
     */
    private static int octant(long n, long d) {
        if (d == 0) {
            return 0;
        }
        int low = 0;
        int high = 512;
        // Finds the first a with sin(a) * d >= cos(a) * n.
        while (low < high) {
            int mid = (low + high) >> 1;
            // The products are long, since n and d can reach 2^31 and the table 4096.
            if (SINE[mid] * d >= SINE[1024 - mid] * n) {
                high = mid;
            } else {
                low = mid + 1;
            }
        }
        if (low > 0 && Math.abs(SINE[low] * d - SINE[1024 - low] * n) > Math.abs(SINE[low - 1] * d - SINE[1024 - low + 1] * n)) {
            return low - 1;
        }
        return low;
    }
}
