/*
 * Builds a GL program from two asset files. Each source is read as UTF-8 and compiled into a
 * shader, then the two are linked. Any read, compile or link failure is raised as a
 * ShaderException that carries the GL info log. Every GL call acts on the context current on the
 * calling thread, so loading must run where that context is current.
 */
package com.talrovan.magiceraser.utils.graphics.shader;

import android.opengl.GLES20;

import com.talrovan.magiceraser.utils.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.gl.shader.ShaderException;
import app.gl.shader.ShaderProgram;

/** Reads GLSL sources from the app's assets, compiles and links them on the current GL context. */
public class ShaderLoader {

    public ShaderProgram loadProgram(String key, String vertAssetPath, String fragAssetPath) {
        int vertex = compile(GLES20.GL_VERTEX_SHADER, vertAssetPath);
        int fragment = compile(GLES20.GL_FRAGMENT_SHADER, fragAssetPath);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // The shaders can be deleted once linked: GL frees an attached shader only when its
        // program goes, and the linked program keeps the compiled code.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // The log is read before the program is deleted, since the log belongs to the program.
        if (status[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new ShaderException("link " + key + ": " + log);
        }
        return new ShaderProgram(key, program);
    }

    private static int compile(int type, String assetPath) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, readAsset(assetPath));
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new ShaderException("compile " + assetPath + ": " + log);
        }
        return shader;
    }

    private static String readAsset(String path) {
        try (InputStream in = AppContext.get().getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at end of stream, which ends the loop. All bytes are gathered before
            // decoding, so a multi-byte character split across two reads still decodes whole.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            throw new ShaderException("read " + path + ": " + e.getMessage());
        }
    }
}
