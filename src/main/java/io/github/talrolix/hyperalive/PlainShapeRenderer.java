package io.github.talrolix.hyperalive;

import android.content.res.AssetManager;
import android.opengl.GLES20;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Plain stand-in, not a real renderer: the shared body of {@link CosmicRenderer},
 * {@link BubbleRenderer} and {@link FlymeVideoRenderer}, which stand for another app's dynamic
 * wallpapers that this project does not rebuild. It clears to black and draws one solid disc in
 * the subclass's colour with shader/plain/plain.vert|.frag, placed by {@link LensMatrices} in
 * {@link Motion}'s units and moved by {@link ShapeMotion}.
 */
abstract class PlainShapeRenderer implements WallpaperRenderer {
    private static final int SEGMENTS = 48;

    final ShapeMotion motion;
    private final AssetGl shader;
    private final LensMatrices matrices;
    private final int[] vbo = new int[1];
    private final float[] color, matrix = new float[16], ring = new float[16];
    private final int width, height;

    /** rgb is the disc's colour; dark dims it. motionNudge runs when the motion starts to move. */
    PlainShapeRenderer(AssetManager assets, boolean dark, int width, int height, boolean flat,
            float[] rgb, Runnable motionNudge) throws IOException {
        this.width = width;
        this.height = height;
        float shade = dark ? .6f : 1f;
        color = new float[]{rgb[0] * shade, rgb[1] * shade, rgb[2] * shade, 1f};
        matrices = new LensMatrices(width, height);
        motion = new ShapeMotion(flat, motionNudge);
        shader = new AssetGl(assets, "shader/plain/plain.vert", "shader/plain/plain.frag");
        // 单位圆的三角扇：圆心加 SEGMENTS + 1 个边缘点（首尾相接）
        FloatBuffer fan = ByteBuffer.allocateDirect((SEGMENTS + 2) * 8)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        fan.put(0f).put(0f);
        for (int i = 0; i <= SEGMENTS; i++) {
            double angle = 2 * Math.PI * i / SEGMENTS;
            fan.put((float) Math.cos(angle)).put((float) Math.sin(angle));
        }
        fan.flip();
        GLES20.glGenBuffers(1, vbo, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, fan.remaining() * 4, fan, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    @Override
    public WallpaperMotion motion() {
        return motion;
    }

    @Override
    public void render() {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        matrices.write(motion.x, motion.y, 0f, motion.size, 0f, matrix, ring);
        shader.use();
        shader.matrix("u_matrix", matrix);
        shader.color("u_color", color, 0);
        int position = GLES20.glGetAttribLocation(shader.id, "a_position");
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[0]);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, SEGMENTS + 2);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    @Override
    public void close() {
        shader.close();
        GLES20.glDeleteBuffers(1, vbo, 0);
    }

    /**
     * The disc's place: radius and height ease over 500 ms to the mode's (AOD radius 0.22 at y
     * 0.165 as Motion's AOD, LOCK 0.35, HOME 0.45, or LOCK's when flat keeps the lock look, as
     * StereoRenderer's keepLock does), and follow slides it against the page offset by up to 0.1
     * of the width. The nudge runs when a change animates or the offset moves, so a host that
     * sleeps between frames draws again; active() is true until the easing ends.
     */
    static final class ShapeMotion implements WallpaperMotion {
        private static final float MOVE_MS = 500f;
        private final boolean flat;
        private final Runnable nudge;
        private final WallpaperTransitionTime clock = new WallpaperTransitionTime();
        private float fromSize, fromY, toSize, toY, progress;
        float x, y, size;

        ShapeMotion(boolean flat, Runnable nudge) {
            this.flat = flat;
            this.nudge = nudge;
            change(TransitionPolicy.LOCK, false);
        }

        @Override
        public void change(int mode, boolean animate) {
            fromSize = size;
            fromY = y;
            toSize = mode == TransitionPolicy.AOD ? Motion.AOD_SCALE
                    : mode == TransitionPolicy.HOME && !flat ? .45f : .35f;
            toY = mode == TransitionPolicy.AOD ? Motion.AOD_Y : 0f;
            clock.restart();
            progress = animate ? 0f : 1f;
            if (animate) {
                nudge.run();
            } else {
                size = toSize;
                y = toY;
            }
        }

        @Override
        public void follow(float x, float y) {
            float next = (.5f - x) * .2f;
            if (next == this.x) return;
            this.x = next;
            nudge.run();
        }

        @Override
        public void advance(long frameNanos, float dtSec) {
            if (progress >= 1f) return;
            progress = Math.min(1f, clock.advance(frameNanos) / MOVE_MS);
            float eased = progress * progress * (3f - 2f * progress);
            size = fromSize + (toSize - fromSize) * eased;
            y = fromY + (toY - fromY) * eased;
        }

        @Override
        public void pause() {
            clock.pause();
        }

        @Override
        public boolean active() {
            return progress < 1f;
        }
    }
}
