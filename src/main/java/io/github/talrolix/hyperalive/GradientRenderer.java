/*
 * Draws a full-screen animated gradient with OpenGL ES 3.0. The constructor builds a static strip
 * mesh, links the gradient shader, uploads the uniforms that do not change (projection, dark
 * strength, palette and spline knot ranges) and caches the locations of the spline coefficients.
 * Each render call then pushes the current time and the coefficients held by the motion object and
 * draws the strip. close releases the shader, buffer and vertex array, and it also runs when
 * construction fails.
 */
package io.github.talrolix.hyperalive;

import android.content.res.AssetManager;
import android.opengl.GLES30;
import android.opengl.Matrix;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

final class GradientRenderer implements WallpaperRenderer {
    /**
     * Number of vertical slices, so the strip has COLUMNS * 2 = 200 vertices and render draws that
     * many.
     */
    private static final int COLUMNS = 100;

    final GradientMotion motion;
    private final AssetGl shader;
    private final int[][] coefficients = new int[6][4];
    private final int[] vao = new int[1], vbo = new int[1];
    private final float[] projection = new float[16];
    private final int width, height;

    GradientRenderer(AssetManager assets, int variant, boolean dark, int width, int height, int mode)
            throws IOException {
        this.width = width;
        this.height = height;
        motion = new GradientMotion(assets, variant);
        shader = new AssetGl(assets, "shader/gradient/gradient.vert", "shader/gradient/gradient.frag");
        try {
            // Triangle strip of COLUMNS vertical pairs: position (x, y) and tex coord (u, v).
            FloatBuffer mesh = ByteBuffer.allocateDirect(COLUMNS * 2 * 4 * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            // The buffer is 100 columns × 2 vertices × 4 floats × 4 bytes = 3200 bytes; i = 0
            // gives t = 0 and x = -1, and i = 99 gives t = 1 and x = 1, so the strip spans clip
            // space edge to edge.
            for (int i = 0; i < COLUMNS; i++) {
                float t = i / (COLUMNS - 1f);
                float x = t * 2f - 1f;
                // The bottom vertex gets v = 1 and the top vertex gets v = 0, so texture v runs
                // downward while clip y runs upward.
                mesh.put(x).put(-1f).put(t).put(1f);
                mesh.put(x).put(1f).put(t).put(0f);
            }
            mesh.flip();
            GLES30.glGenVertexArrays(1, vao, 0);
            GLES30.glBindVertexArray(vao[0]);
            GLES30.glGenBuffers(1, vbo, 0);
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo[0]);
            GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, mesh.remaining() * 4, mesh,
                    GLES30.GL_STATIC_DRAW);
            // Both attributes are recorded in the bound VAO and read two floats from each 16-byte
            // vertex, position at byte 0 and tex coord at byte 8.
            attribute("a_position", 0);
            attribute("a_texCoord0", 2 * 4);
            GLES30.glBindVertexArray(0);
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);

            Matrix.setIdentityM(projection, 0);
            // The projection stays identity in portrait; in landscape the y axis
            // is scaled by the squared aspect ratio.
            if (width > height) {
                // For a 1920 × 1080 surface, ratio ≈ 1.78 and projection[5], the y scale of the
                // column-major matrix, is ≈ 3.16.
                float ratio = width / (float) height;
                projection[5] = ratio * ratio;
            }
            shader.use();
            shader.matrix("u_projection_view_matrix", projection);
            shader.f("u_dark_strength", dark ? 1f : 0f);
            for (int c = 0; c < GradientMotion.COLORS.length; c++) {
                shader.color("u_color_" + GradientMotion.COLORS[c],
                        motion.colors(), c * 4);
            }
            // Interval k of each spline spans knots[k] to knots[k + 1], so every spline needs at
            // least five knots; only the coefficient locations are kept for per-frame uploads.
            for (int spline = 0; spline < 6; spline++) {
                for (int k = 0; k < 4; k++) {
                    String path = "u_spline" + (spline + 1) + ".func" + (k + 1);
                    shader.f(path + ".from", motion.splines[spline].knots[k]);
                    shader.f(path + ".to", motion.splines[spline].knots[k + 1]);
                    coefficients[spline][k] = shader.at(path + ".coefficients");
                }
            }
        } catch (IOException | RuntimeException error) {
            close();
            throw error;
        }
    }

    /**
     * A negative location means the linked shader has no such active attribute; it is raised as
     * IOException so the constructor's cleanup runs.
     */
    private void attribute(String name, int offset) throws IOException {
        int location = GLES30.glGetAttribLocation(shader.id, name);
        if (location < 0) throw new IOException("Missing gradient attribute: " + name);
        GLES30.glEnableVertexAttribArray(location);
        GLES30.glVertexAttribPointer(location, 2, GLES30.GL_FLOAT, false, 16, offset);
    }

    @Override
    public WallpaperMotion motion() {
        return motion;
    }

    @Override
    public void render() {
        GLES30.glViewport(0, 0, width, height);
        GLES30.glDisable(GLES30.GL_SCISSOR_TEST);
        GLES30.glDisable(GLES30.GL_BLEND);
        GLES30.glDisable(GLES30.GL_DEPTH_TEST);
        GLES30.glDisable(GLES30.GL_CULL_FACE);
        GLES30.glClearColor(0f, 0f, 0f, 1f);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        shader.use();
        // Time and all 24 coefficient vectors are uploaded on every frame, taken from whatever the
        // motion's splines hold at draw time.
        shader.f("u_time", motion.time());
        for (int spline = 0; spline < 6; spline++) {
            for (int k = 0; k < 4; k++) {
                GLES30.glUniform4fv(coefficients[spline][k], 1,
                        motion.splines[spline].coefficients, k * 4);
            }
        }
        GLES30.glBindVertexArray(vao[0]);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, COLUMNS * 2);
        GLES30.glBindVertexArray(0);
    }

    @Override
    public void close() {
        // Runs after a failed construction too, when some of these names may still be zero.
        shader.close();
        GLES30.glDeleteBuffers(1, vbo, 0);
        GLES30.glDeleteVertexArrays(1, vao, 0);
    }
}
