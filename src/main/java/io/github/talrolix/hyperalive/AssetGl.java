package io.github.talrolix.hyperalive;

import android.content.res.AssetManager;
import android.opengl.GLES20;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * One GL program built from a vertex and a fragment shader read from assets. It must be created,
 * used and closed on the thread whose GL context is current. Uniform setters look the location up
 * by name each call and act on the program that is in use, so call {@link #use()} first; a name the
 * program lacks has location -1, which GL ignores.
 */
final class AssetGl implements AutoCloseable {
    /** The linked program's GL name. */
    final int id;

    /** Compiles and links both assets; throws with the GL info log when either step fails. */
    AssetGl(AssetManager assets, String vertexAsset, String fragmentAsset) throws IOException {
        int vertex = compile(GLES20.GL_VERTEX_SHADER, assets, vertexAsset);
        int fragment;
        try {
            fragment = compile(GLES20.GL_FRAGMENT_SHADER, assets, fragmentAsset);
        } catch (IOException error) {
            GLES20.glDeleteShader(vertex);
            throw error;
        }
        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertex);
            GLES20.glAttachShader(program, fragment);
            GLES20.glLinkProgram(program);
        }
        // 着色器对象随程序释放，链接后即可标记删除
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        if (program == 0) throw new IOException("glCreateProgram 失败: " + vertexAsset);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new IOException("着色器链接失败 " + vertexAsset + " + " + fragmentAsset + ": " + log);
        }
        id = program;
    }

    private static int compile(int type, AssetManager assets, String name) throws IOException {
        String source;
        try (InputStream in = assets.open(name)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) bytes.write(buffer, 0, n);
            source = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) throw new IOException("glCreateShader 失败: " + name);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new IOException("着色器编译失败 " + name + ": " + log);
        }
        return shader;
    }

    void use() {
        GLES20.glUseProgram(id);
    }

    /** Sets a mat4 uniform from 16 column-major floats. */
    void matrix(String name, float[] values) {
        GLES20.glUniformMatrix4fv(at(name), 1, false, values, 0);
    }

    void f(String name, float value) {
        GLES20.glUniform1f(at(name), value);
    }

    /** Sets a vec4 uniform from values[offset..offset + 3] (r, g, b, a). */
    void color(String name, float[] values, int offset) {
        GLES20.glUniform4fv(at(name), 1, values, offset);
    }

    /** The uniform's location in this program, -1 when it has none of that name. */
    int at(String name) {
        return GLES20.glGetUniformLocation(id, name);
    }

    @Override
    public void close() {
        GLES20.glDeleteProgram(id);
    }
}
