/*
 * Gives the model classes value equality through reflection, walking the fields one class declares
 * and skipping static, transient and synthetic ones. fieldsEqual and fieldsHash visit the same
 * fields, so two objects that compare equal also hash alike. A subclass calls these once for each
 * level of its hierarchy, passing that level's class.
 */
package com.talrovan.magiceraser.data.models;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Objects;

/** Value equality for the document model: compares the fields one class declares (static and transient skipped). */
public final class Values {
    private Values() {}

    /**
     * Reads each field from both objects, so b must be an instance of type; callers check the
     * class before calling.
     */
    public static boolean fieldsEqual(Class<?> type, Object a, Object b) {
        try {
            for (Field f : type.getDeclaredFields()) {
                if (skip(f)) continue;
                f.setAccessible(true);
                if (!Objects.deepEquals(f.get(a), f.get(b))) return false;
            }
            return true;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * For one null field: deepHashCode of [null] is 31, so h becomes 31 * 1 + 31 = 62.
     */
    public static int fieldsHash(Class<?> type, Object o) {
        try {
            int h = 1;
            for (Field f : type.getDeclaredFields()) {
                if (skip(f)) continue;
                f.setAccessible(true);
                // Wrapping the value lets array fields such as byte arrays hash by content,
                // matching deepEquals.
                h = 31 * h + Arrays.deepHashCode(new Object[]{f.get(o)});
            }
            return h;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean skip(Field f) {
        int m = f.getModifiers();
        return Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic();
    }
}
