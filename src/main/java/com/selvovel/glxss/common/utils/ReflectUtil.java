/*
 * Reflection helpers that look up a class by name with Class.forName, then use its declared
 * fields, methods or constructors, opening private ones with setAccessible. Empty class, field or
 * method names throw IllegalArgumentException. Any lookup or call failure is logged as a warning
 * that carries only the exception message. The caller then gets null, or for setField no change.
 */
package com.selvovel.glxss.common.utils;

import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 反射相关工具集
 */
public class ReflectUtil {

    private ReflectUtil() {

    }

    public static Object getField(String className, Object object, String fieldName) {
        if (TextUtils.isEmpty(className)) {
            throw new IllegalArgumentException("className is null");
        }

        if (TextUtils.isEmpty(fieldName)) {
            throw new IllegalArgumentException("fieldName is null");
        }

        try {
            Class<?> clazz = Class.forName(className);
            // getDeclaredField sees only fields declared on this class itself, not inherited ones;
            // object may be null for a static field.
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception e) {
            LogUtil.w(e);
        }

        return null;
    }

    public static Method getMethod(String className, String methodName, Class... argsClazz)
            throws IllegalArgumentException {
        if (TextUtils.isEmpty(className)) {
            throw new IllegalArgumentException("className is null");
        }

        if (TextUtils.isEmpty(methodName)) {
            throw new IllegalArgumentException("methodName is null");
        }

        try {
            Class<?> clazz = Class.forName(className);
            // Returns the method without making it accessible; invokeMethod(Object, Method, ...)
            // does that before calling it.
            return clazz.getDeclaredMethod(methodName, argsClazz);
        } catch (Exception e) {
            LogUtil.w(e);
        }

        return null;
    }

    public static Object invokeMethod(String className, Object object, String methodName, Object... args)
            throws IllegalArgumentException {
        if (TextUtils.isEmpty(className)) {
            throw new IllegalArgumentException("className is null");
        }

        if (TextUtils.isEmpty(methodName)) {
            throw new IllegalArgumentException("methodName is null");
        }

        try {
            Class<?> clazz = Class.forName(className);
            Method method;

            // args is null only when a null array is passed explicitly. A call with no extra
            // arguments gives an empty array and takes the else branch, which finds a no-argument
            // method too.
            if (args == null) {
                method = clazz.getDeclaredMethod(methodName);
                method.setAccessible(true);
                return method.invoke(object);
            } else {
                Class<?>[] argsClazz = new Class<?>[args.length];
                for (int i = 0; i < argsClazz.length; ++i) {
                    // Parameter types come from each argument's runtime class and must match
                    // exactly. A method declared with int or List is not found for an Integer or
                    // ArrayList argument. A null element throws NullPointerException, caught
                    // below, so the result is null.
                    argsClazz[i] = args[i].getClass();
                }
                method = clazz.getDeclaredMethod(methodName, argsClazz);
                method.setAccessible(true);
                return method.invoke(object, args);
            }
        } catch (Exception e) {
            LogUtil.w(e);
        }

        return null;
    }

    public static boolean isPresent(String className) {
        try {
            // Uses the thread's context class loader rather than Class.forName and does no
            // empty-name check; only ClassNotFoundException maps to false.
            Thread.currentThread().getContextClassLoader().loadClass(className);
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    public static Object newObject(String className, Object... args) throws IllegalArgumentException {
        if (TextUtils.isEmpty(className)) {
            throw new IllegalArgumentException("className is null");
        }

        try {
            Class<?> clazz = Class.forName(className);

            // Same null-versus-empty args rule and exact runtime-type matching as invokeMethod.
            if (args == null) {
                Constructor<?> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } else {
                Class<?>[] argsClazz = new Class<?>[args.length];
                for (int i = 0; i < argsClazz.length; ++i) {
                    argsClazz[i] = args[i].getClass();
                }
                Constructor<?> constructor = clazz.getDeclaredConstructor(argsClazz);
                constructor.setAccessible(true);
                return constructor.newInstance(args);
            }
        } catch (Exception e) {
            LogUtil.w(e);
        }

        return null;
    }

    public static void setField(String className, Object object, String fieldName, Object value)
            throws IllegalArgumentException {
        if (TextUtils.isEmpty(className)) {
            throw new IllegalArgumentException("className can not be null");
        }

        if (TextUtils.isEmpty(fieldName)) {
            throw new IllegalArgumentException("fieldName can not be null");
        }

        try {
            Class<?> clazz = Class.forName(className);
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            // object may be null for a static field; failures are only logged, so callers cannot
            // tell whether the value was set.
            field.set(object, value);
        } catch (Exception e) {
            LogUtil.w(e);
        }
    }

    public static Object invokeMethod(Object object, Method method, Object... args)
            throws IllegalArgumentException {
        if (method == null) {
            throw new IllegalArgumentException("method is null");
        }
        method.setAccessible(true);

        try {
            // args go to Method.invoke unchanged; an exception thrown by the target arrives
            // wrapped in InvocationTargetException and also yields null.
            return method.invoke(object, args);
        } catch (Exception e) {
            LogUtil.w(e);
        }

        return null;
    }
}
