/*
 * Checks `GradientSpline`: the knots 0, 1, 2 with values 0, 1, 0 give the eight coefficients
 * stated in its worked example. Knot arrays that are too short or not strictly increasing, and
 * value arrays of the wrong length, throw `IllegalArgumentException`.
 */
package io.github.talrolix.hyperalive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class GradientSplineTest {

    @Test
    public void interpolateGivesTheWorkedExampleOfItsJavadoc() {
        GradientSpline spline = new GradientSpline(new float[]{0f, 1f, 2f});
        spline.interpolate(new float[]{0f, 1f, 0f});
        // Three knots give eight coefficients, compared within 1e-6.
        assertArrayEquals(new float[]{0f, 1.5f, 0f, -.5f, 1f, 0f, -1.5f, .5f}, spline.coefficients, 1e-6f);
    }

    @Test
    public void knotsMustIncreaseAndMatchTheValues() {
        // Two knots are too few, so construction is rejected.
        assertThrows(IllegalArgumentException.class, () -> new GradientSpline(new float[]{0f, 1f}));
        // The repeated knot 1 is not strictly increasing, so construction is rejected.
        assertThrows(IllegalArgumentException.class, () -> new GradientSpline(new float[]{0f, 1f, 1f}));
        GradientSpline spline = new GradientSpline(new float[]{0f, 1f, 2f});
        // Two values for three knots is a length mismatch, so `interpolate` is rejected.
        assertThrows(IllegalArgumentException.class, () -> spline.interpolate(new float[]{0f, 1f}));
    }
}
