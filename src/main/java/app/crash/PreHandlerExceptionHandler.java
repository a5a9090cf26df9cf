/*
 * A coroutine exception handler that, below API 28, finds a public static no-argument Thread
 * method named getUncaughtExceptionPreHandler through reflection. It calls that method and passes
 * the exception to the handler it returns. The lookup runs on first use and its outcome is cached;
 * from API 28 on it does nothing.
 */
package app.crash;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlinx.coroutines.CoroutineExceptionHandler;

public final class PreHandlerExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    // Holds "this" until the lookup has run, then the found method or null.
    private volatile Object preHandler;

    public PreHandlerExceptionHandler() {
        super(CoroutineExceptionHandler.Key);
        preHandler = this;
    }

    private Method lookupPreHandler() {
        Object cached = preHandler;
        if (cached != this) {
            return (Method) cached;
        }

        Method method = null;
        try {
            // Null parameter types select the no-argument method; any lookup error leaves method
            // null.
            Method candidate = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler", null);
            if (Modifier.isPublic(candidate.getModifiers()) && Modifier.isStatic(candidate.getModifiers())) {
                method = candidate;
            }
        } catch (Throwable ignored) {
            method = null;
        }

        // A null result is cached too, so a missing method is never looked up again.
        preHandler = method;
        return method;
    }

    @Override
    public void handleException(CoroutineContext context, Throwable cause) {
        if (Build.VERSION.SDK_INT >= 28) {
            return;
        }

        Method getUncaughtExceptionPreHandler = lookupPreHandler();
        Thread.UncaughtExceptionHandler handler = null;

        if (getUncaughtExceptionPreHandler != null) {
            Object result;
            try {
                result = getUncaughtExceptionPreHandler.invoke(null, null);
            } catch (IllegalAccessException | InvocationTargetException e) {
                // Reflection failures escape from handleException as an unchecked exception.
                throw new RuntimeException(e);
            }
            // Any other return value, including null, means no handler, and the exception is not
            // forwarded.
            if (result instanceof Thread.UncaughtExceptionHandler) {
                handler = (Thread.UncaughtExceptionHandler) result;
            }
        }

        if (handler != null) {
            handler.uncaughtException(Thread.currentThread(), cause);
        }
    }
}
