/*
 * Checks that ServiceLoader lists PreHandlerExceptionHandler among the CoroutineExceptionHandler
 * services, the lookup kotlinx coroutines uses to find handlers for uncaught coroutine exceptions.
 */
package app.crash;

import static org.junit.Assert.assertTrue;

import kotlinx.coroutines.CoroutineExceptionHandler;

import org.junit.Test;

import java.util.ServiceLoader;

public class PreHandlerExceptionHandlerTest {

    @Test
    public void coroutinesFindTheHandlerAsAPlatformExceptionHandler() {
        boolean found = false;
        for (CoroutineExceptionHandler handler : ServiceLoader.load(CoroutineExceptionHandler.class)) {
            found |= handler instanceof PreHandlerExceptionHandler;
        }
        assertTrue(found);
    }
}
