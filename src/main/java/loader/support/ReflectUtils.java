package loader.support;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Finds fields and methods declared on an object's class or any of its superclasses, made
 * accessible.
 */
public final class ReflectUtils {
    private ReflectUtils() {
    }

    /**
     * The field named name on the instance's class or a superclass, made accessible.
     */
    public static Field findField(Object instance, String name) throws NoSuchFieldException {
        for (Class<?> clazz = instance.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // Try the superclass.
            }
        }
        throw new NoSuchFieldException("Field " + name + " not found in " + instance.getClass());
    }

    /**
     * The method named name with these parameter types on the instance's class or a superclass,
     * made accessible.
     */
    public static Method findMethod(Object instance, String name, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        for (Class<?> clazz = instance.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Method method = clazz.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                // Try the superclass.
            }
        }
        throw new NoSuchMethodException("Method " + name + " with parameters "
                + java.util.Arrays.toString(parameterTypes) + " not found in " + instance.getClass());
    }
}
