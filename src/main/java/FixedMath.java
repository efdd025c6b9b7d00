// Fixed-point arithmetic with 12 fractional bits (4096 == 1.0).
public class FixedMath {
    // sin(0..90 degrees) in fixed point, one entry per degree.
    private static final int[] sineTable = new int[]{         0,         71,        142,        214,        285,
               357,        428,        499,        570,        641,
             711,        781,        851,        921,        990,
            1060,       1128,       1197,       1265,       1333,
            1400,       1468,       1534,       1600,       1665,
            1730,       1795,       1859,       1922,       1985,
            2048,       2109,       2170,       2230,       2290,
            2349,       2407,       2464,       2521,       2577,
            2632,       2686,       2740,       2793,       2845,
            2896,       2946,       2995,       3043,       3091,
            3137,       3183,       3227,       3271,       3313,
            3355,       3395,       3434,       3473,       3510,
            3547,       3582,       3616,       3649,       3681,
            3712,       3741,       3770,       3797,       3823,
            3849,       3872,       3895,       3917,       3937,
            3956,       3974,       3991,       4006,       4020,
            4033,       4045,       4056,       4065,       4073,
            4080,       4086,       4090,       4093,       4095,
            4096,
    };

    private FixedMath() {
    }

    /**
     * Shifting left by 12 multiplies by 4096, so 3 becomes 12288; inputs of magnitude 524288 or
     * more overflow int.
     */
    public static final int toFixed(int value) {
        return value << 12;
    }

    /**
     * Adding half (2048) before the flooring shift rounds to nearest, so 6144 (1.5) gives 8192 >>
     * 12 = 2, while 6143 gives 1.
     */
    public static final int roundToInt(int value) {
        if (value >= 0) {
            value += 2048;
        }
        else {
            // The shift floors, so this rounds halves away from zero as well
            value += 2047;
        }
        return value >> 12;
    }

    /**
     * Returns a * 4096 / b in fixed point, so 8192 (2.0) over 6144 (1.5) gives 33554432 / 6144 =
     * 5461, about 1.333. A b of 0 passes the whole-number test and throws ArithmeticException.
     */
    public static final int divide(int a, int b) {
        boolean negResult = false;

        if (b == 4096) {
            return a; // a / 1
        }
        else if ((b & 4095) == 0) {
            // A whole-number divisor needs no rescaling, so plain int division by its integer part
            // suffices.
            return a / (b >> 12);
        }
        else if (a < 0) {
            a = -a;
            negResult = !negResult;
        }
        if (b < 0) {
            b = -b;
            negResult = !negResult;
        }
        // Larger dividends lose low bits; the shift below runs in long, since
        // past 131072 even a shift by 2 overflows int.
        int shift = 0;
        if (a > 413695) {
            shift = 3;
        }
        if (a > 4100095) {
            shift = 4;
        }
        if (a > 8257535) {
            shift = 6;
        }
        if (a > 32833535) {
            shift = 8;
        }
        if (a > 132120575) {
            shift = 10;
        }
        // Adding half of 2^shift to both operands rounds the low bits that the shifts below drop,
        // instead of truncating them.
        if (shift > 0) {
            int round = 1 << shift - 1;
            a += round;
            b += round;
        }
        a = (int) (((long) a << 12 - shift) / (b >> shift));

        return negResult ? -a : a;
    }

    /**
     * Returns a * b / 4096; if either operand is whole, its integer part times the other is exact,
     * and a zero operand also takes this path.
     */
    public static final int multiply(int a, int b) {
        boolean negResult = false;

        if ((a & 4095) == 0) {
            return (a >> 12) * b;
        }
        else if ((b & 4095) == 0) {
            return a * (b >> 12);
        }
        // Both operands are nonzero here, so the product is negative exactly when one of them is.
        negResult = a < 0 && b > 0 || a > 0 && b < 0;
        if (a < 0) {
            a = -a;
        }
        if (b < 0) {
            b = -b;
        }
        // Larger magnitudes shift the cross products down to keep them inside int. With shift 0,
        // 6144 (1.5) times 10240 (2.5) sums 8192 + 1024 + 2048 + 4096 = 15360, which is 3.75.
        int shift = 0;
        if (a > 413695 || b > 413695) {
            shift = 2;
        }
        if (a > 4100095 || b > 4100095) {
            shift = 4;
        }
        if (a > 41025535 || b > 41025535) {
            shift = 6;
        }
        if (shift > 0) {
            int round = 1 << shift - 1;
            a += round;
            b += round;
        }
        // Integer*integer, fraction*fraction and the two cross products.
        a = ((a >> 12) * (b >> 12) << 12)
            + (((a & 4095) * (b & 4095) >> 12) + (((a & -4096) >> shift) * ((b & 4095) >> shift) >> 12 - (shift << 1)))
            + (((a & 4095) >> shift) * ((b & -4096) >> shift) >> 12 - (shift << 1));

        // Overflow yields 0.
        if (a < 0) {
            return 0;
        }
        return negResult ? -a : a;
    }
}
