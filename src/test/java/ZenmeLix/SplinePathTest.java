package ZenmeLix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import TelviNex.Matrix;
import org.junit.Test;

public class SplinePathTest {
    @Test
    public void theEndsOfAStraightPathFaceAlongIt() {
        SplinePath path = new SplinePath();
        path.addPoint(0, 0, 0);
        path.addPoint(1000, 0, 0);
        path.addPoint(2000, 0, 0);
        path.rebuild();
        int[] middle = path.sampleMatrix(0.5f, new Matrix()).toIntArray(new int[12]);
        // Entry 2 at 4096 (1.0) is the frame looking along +x.
        assertEquals(4096, middle[2]);
        // The end tangents are zero, yet the frame at each end looks along +x like the middle one.
        for (float distance = 0; distance <= 1; distance++) {
            Matrix end = path.sampleMatrix(distance, new Matrix());
            // Moved to the middle point's x of 1000, so only the orientation differs from the
            // middle frame.
            end.setTranslation(1000, 0, 0);
            assertArrayEquals(middle, end.toIntArray(new int[12]));
        }
    }
}
