/*
 * Unchecked exception that carries only a message string and no cause.
 */
package app.gl.shader;

public class ShaderException extends RuntimeException {
    public ShaderException(String message) {
        super(message);
    }
}
