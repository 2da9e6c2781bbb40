/*
 * Checks fixed-point trigonometry in which a full turn is 4096 angle units and 4096 stands for
 * 1.0. For example, sin(512), an eighth turn, gives 2896, about 4096 × 0.7071. Angles wrap, so 300
 * and 300 − 3 × 4096 give the same sine.
 */
package TelviNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FixedMathTest {
    @Test
    public void sinAndCosAtKnownAngles() {
        assertEquals(0, FixedMath.sin(0));
        assertEquals(4096, FixedMath.sin(1024));
        assertEquals(2896, FixedMath.sin(512));
        assertEquals(-2896, FixedMath.sin(2048 + 512));
        assertEquals(-4096, FixedMath.sin(-1024));
        assertEquals(-4096, FixedMath.cos(2048));
        assertEquals(0, FixedMath.cos(4096 + 1024));
        assertEquals(FixedMath.sin(300), FixedMath.sin(300 - 3 * 4096));
    }

    @Test
    public void asinAtKnownValues() {
        assertEquals(1024, FixedMath.asin(4096));
        assertEquals(-1024, FixedMath.asin(-4096));
        assertEquals(341, FixedMath.asin(2048));
        assertEquals(-512, FixedMath.asin(-2896));
        assertEquals(0, FixedMath.asin(0));
        // Inputs above 4096 give a quarter turn and are not rejected.
        assertEquals(1024, FixedMath.asin(5000));
    }

    @Test
    public void atan2InEveryQuadrant() {
        assertEquals(512, FixedMath.atan2(1, 1));
        // atan2 takes y first: y 0 and x −5 give a half turn, 2048.
        assertEquals(2048, FixedMath.atan2(0, -5));
        assertEquals(-1024, FixedMath.atan2(-7, 0));
        assertEquals(-1536, FixedMath.atan2(-100, -100));
        assertEquals(1536, FixedMath.atan2(100, -100));
        assertEquals(0, FixedMath.atan2(0, 0));
        // 10000 / 37320 is about tan 15°, and 15° is 4096 / 24, about 171 units.
        assertEquals(171, FixedMath.atan2(10000, 37320));
    }

    @Test
    public void atan2InvertsSinAndCos() {
        // Every angle in one full turn must come back within one unit.
        for (int a = -2047; a <= 2048; a++) {
            int back = FixedMath.atan2(FixedMath.sin(a) * 50, FixedMath.cos(a) * 50);
            assertTrue("angle " + a + " gave " + back, Math.abs(back - a) <= 1);
        }
    }
}
