/*
 * Fits a natural cubic spline through fixed, strictly increasing knots and writes the polynomial
 * for each interval as four floats for a shader. The constructor checks the knots and precomputes
 * the interval widths. interpolate reuses the preallocated scratch arrays on every call, so calls
 * must not overlap.
 */
package io.github.talrolix.hyperalive;

final class GradientSpline {
    // Natural cubic spline solved with the tridiagonal (Thomas) algorithm.
    private final double[] span, upper, rhs, curvature;
    final float[] knots;
    final float[] coefficients; // float4(constant, c1, c2, c3)

    GradientSpline(float[] knotValues) {
        if (knotValues.length < 3) throw new IllegalArgumentException("Spline needs at least three knots");
        knots = knotValues.clone();
        coefficients = new float[(knotValues.length - 1) * 4];
        int size = knotValues.length - 1;
        span = new double[size];
        upper = new double[knotValues.length];
        rhs = new double[knotValues.length];
        curvature = new double[knotValues.length];
        for (int k = 0; k < knotValues.length; k++) {
            if (!Float.isFinite(knotValues[k]) || k > 0 && knotValues[k] <= knotValues[k - 1])
                throw new IllegalArgumentException("Spline knots must increase");
            if (k > 0) span[k - 1] = knotValues[k] - knotValues[k - 1];
        }
    }

    void interpolate(float[] y) {
        int intervals = knots.length - 1;
        if (y.length != knots.length) throw new IllegalArgumentException("Spline dimensions");
        // Forward sweep of the tridiagonal system. Index 0 is never written, so upper[0] and
        // rhs[0] stay 0 and curvature[intervals] stays 0, which gives zero curvature at both ends.
        for (int p = 1; p < intervals; p++) {
            double pivot = 2 * (span[p - 1] + span[p]) - span[p - 1] * upper[p - 1];
            upper[p] = span[p] / pivot;
            rhs[p] = (3 * (((double) y[p + 1] - y[p]) / span[p] - ((double) y[p] - y[p - 1]) / span[p - 1])
                    - span[p - 1] * rhs[p - 1]) / pivot;
        }
        // Example: knots 0, 1, 2 with y 0, 1, 0 give curvature[1] = -1.5 and the intervals (0,
        // 1.5, 0, -0.5) and (1, 0, -1.5, 0.5), each evaluated in x - knots[p].
        for (int p = intervals - 1; p >= 0; p--) {
            curvature[p] = rhs[p] - upper[p] * curvature[p + 1];
            coefficients[p * 4] = y[p];
            coefficients[p * 4 + 1] = (float) (((double) y[p + 1] - y[p]) / span[p]
                    - span[p] * (curvature[p + 1] + 2 * curvature[p]) / 3);
            coefficients[p * 4 + 2] = (float) curvature[p];
            coefficients[p * 4 + 3] = (float) ((curvature[p + 1] - curvature[p]) / (3 * span[p]));
        }
    }
}
