/*
 * Checks TelviNex.Matrix, a fixed-point rotation and translation in which 4096 stands for 1 and
 * angles use 4096 units per turn, under six rotation orders. roundTrip writes a matrix to its
 * 12-int form and builds a copy from it, so getAngles on the copy must work out the angles from
 * the rotation entries alone. The cases cover recovering angles, the gimbal limit (where only the
 * rebuilt rotation has to match), the order in which multiply applies its matrices, and the layout
 * of the int form.
 */
package TelviNex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatrixTest {
    /**
     * Fixed-point rounding can move single entries, so each entry may be off by the tolerance.
     */
    private static void assertNear(int[] expected, int[] actual, int tolerance) {
        for (int i = 0; i < expected.length; i++) {
            assertTrue("entry " + i + ": " + expected[i] + " vs " + actual[i], Math.abs(expected[i] - actual[i]) <= tolerance);
        }
    }

    /** Passes the matrix through its 12-int form, which leaves the angles to be recovered. */
    private static Matrix roundTrip(Matrix m, short mode) {
        int[] v = m.toIntArray(new int[12]);
        Matrix copy = new Matrix();
        copy.setRotationOrder(mode);
        copy.setMatrix(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11]);
        return copy;
    }

    @Test
    public void anglesAreRecoveredFromTheRotation() {
        // Away from the gimbal limit, every order must give back (100, −300, 700) within 2 units.
        for (short mode = 0; mode < 6; mode++) {
            Matrix m = new Matrix();
            m.setRotationOrder(mode);
            m.setAngles(100, -300, 700);
            Camera angles = roundTrip(m, mode).getAngles();
            assertEquals(100, angles.x, 2);
            assertEquals(-300, angles.y, 2);
            assertEquals(700, angles.z, 2);
        }
    }

    @Test
    public void anglesAtTheGimbalLimitStillRebuildTheSameRotation() {
        // The middle angle of the default order 4 is x; at a quarter turn y and z share one axis.
        Matrix m = new Matrix();
        m.setAngles(1024, 300, 200);
        Camera angles = roundTrip(m, (short) 4).getAngles();
        // The middle angle comes back exactly. y and z can split differently, so only the rebuilt
        // matrix is compared.
        assertEquals(1024, angles.x);
        Matrix rebuilt = new Matrix();
        rebuilt.setAngles(angles.x, angles.y, angles.z);
        assertNear(m.toIntArray(new int[12]), rebuilt.toIntArray(new int[12]), 2);
    }

    @Test
    public void everyOrderRebuildsTheSameRotationAtItsGimbalLimit() {
        // The middle angle of each order: mode 0 y, 1 z, 2 x, 3 z, 4 x, 5 y.
        int[] middle = {1, 2, 0, 2, 0, 1};
        for (short mode = 0; mode < 6; mode++) {
            for (int sign = -1; sign <= 1; sign += 2) {
                int[] a = {300, 500, 700};
                // The middle angle is set to a quarter turn with both signs.
                a[middle[mode]] = 1024 * sign;
                Matrix m = new Matrix();
                m.setRotationOrder(mode);
                m.setAngles(a[0], a[1], a[2]);
                Camera angles = roundTrip(m, mode).getAngles();
                Matrix rebuilt = new Matrix();
                rebuilt.setRotationOrder(mode);
                rebuilt.setAngles(angles.x, angles.y, angles.z);
                assertNear(m.toIntArray(new int[12]), rebuilt.toIntArray(new int[12]), 2);
            }
        }
    }

    @Test
    public void addAnglesStartsFromTheCurrentRotation() {
        // After the round trip, addAngles must start from angles taken from the rotation: a
        // quarter turn plus another gives a half turn, so entry 0 is −4096 and y is 2048.
        Matrix m = roundTrip(quarterTurnY(), (short) 4);
        m.addAngles(0, 1024, 0);
        assertEquals(-4096, m.toIntArray(new int[12])[0]);
        assertEquals(2048, m.getAngles().y);
    }

    private static Matrix quarterTurnY() {
        Matrix m = new Matrix();
        m.setAngles(0, 1024, 0);
        return m;
    }

    @Test
    public void multiplyAppliesTheRightMatrixFirst() {
        Matrix a = quarterTurnY();
        a.translate(100, 0, 0);
        Matrix b = new Matrix();
        b.translate(0, 0, -50);
        b.setAngles(0, 1024, 0);

        // multiplyTo writes into a new matrix and must give the same entries as multiplyInPlace.
        Matrix out = a.multiplyTo(b, new Matrix());
        a.multiplyInPlace(b);
        // b's offset (0,0,-50) turned a quarter about y becomes (-50,0,0).
        assertEquals(50, a.getTranslationX());
        // x ends at 100 − 50 = 50, and z at 0 because the turned offset has no z part.
        assertEquals(0, a.getTranslationZ());
        // Two quarter turns about y make a half turn.
        int[] v = a.toIntArray(new int[12]);
        assertNear(new int[] {-4096, 0, 0, 50, 0, -4096, 0, 0, 0, 0, 4096, 0}, v, 1);
        assertArrayEquals(v, out.toIntArray(new int[12]));
    }

    @Test
    public void twelveIntFormRoundTrips() {
        Matrix identity = new Matrix();
        // The identity comes out with the y and z rows negated. The translation sits at indexes 3,
        // 7 and 11.
        assertArrayEquals(new int[] {4096, 0, 0, 0, 0, -4096, 0, 0, 0, 0, -4096, 0}, identity.toIntArray(new int[12]));

        Matrix m = new Matrix();
        m.setAngles(200, -500, 900);
        m.setTranslation(10, 20, 30);
        int[] v = m.toIntArray(new int[12]);
        // A y translation of 20 is stored negated in the int form.
        assertEquals(-20, v[7]);
        Matrix copy = roundTrip(m, (short) 4);
        assertArrayEquals(v, copy.toIntArray(new int[12]));
        assertEquals(20, copy.getTranslationY());
    }
}
