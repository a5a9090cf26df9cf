/*
 * Wraps a linked GL program id and remembers each uniform and attribute location after its first
 * lookup, so repeated queries for the same name make no further GL call. The caches are per
 * instance and keyed by name, and the -1 result for a missing name is cached like any other value.
 */
package app.gl.shader;

import android.opengl.GLES20;

import java.util.HashMap;
import java.util.Map;

public class ShaderProgram {

    private final int programId;
    private final String name;
    private final Map uniformLocations = new HashMap();
    private final Map attribLocations = new HashMap();

    public ShaderProgram(String name, int programId) {
        this.name = name;
        this.programId = programId;
    }

    public void use() {
        GLES20.glUseProgram(programId);
    }

    public int getUniformLocation(String name) {
        Integer cached = (Integer) uniformLocations.get(name);
        if (cached != null) {
            return cached.intValue();
        }

        // A -1 result is stored too, so a missing name is asked of GL only once.
        int location = GLES20.glGetUniformLocation(programId, name);
        uniformLocations.put(name, Integer.valueOf(location));
        return location;
    }

    public int getAttribLocation(String name) {
        Integer cached = (Integer) attribLocations.get(name);
        if (cached != null) {
            return cached.intValue();
        }

        int location = GLES20.glGetAttribLocation(programId, name);
        attribLocations.put(name, Integer.valueOf(location));
        return location;
    }

    public int getProgramId() {
        return programId;
    }

    /**
     * Deletes the GL program but leaves the location caches filled; the object should not be used
     * afterwards.
     */
    public void delete() {
        GLES20.glDeleteProgram(programId);
    }
}
