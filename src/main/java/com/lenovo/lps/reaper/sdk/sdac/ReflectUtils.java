/*
 * Reflective helpers that call a method by name, either on an instance or on a class loaded by its
 * name. Each returns the method's result, or null when the method is not found or any step throws.
 * Failures are logged and never rethrown. Each call first checks the name against the class's own
 * declared methods, then resolves it as a public method with the given parameter types.
 */
package com.lenovo.lps.reaper.sdk.sdac;

import com.lenovo.lps.reaper.sdk.util.Logger;

import java.lang.reflect.Method;

public final class ReflectUtils {

    public static Object invokeMethod(Object obj, String methodName) {
        Object result = null;
        try {
            // Only methods declared directly on the runtime class pass this name check, so a
            // method that is only inherited makes the call return null.
            if (hasDeclaredMethod(obj.getClass(),methodName)) {
                Method method = obj.getClass()
                        .getMethod(methodName);
                result = method.invoke(obj);
            }
        } catch (Exception e) {
            Logger.e("ReflectUtils", e.getMessage());
        }
        return result;
    }

    public static Object invokeMethodWithArgs(Object obj, String methodName,
            Class[] paramClass, Object... args) {
        Object result = null;
        try {
            if( hasDeclaredMethod(obj.getClass(),methodName) ) {
                Method method = obj.getClass()
                        .getMethod(methodName, paramClass);
                result = method.invoke(obj, args);
            }
        } catch (Exception e) {
            Logger.e("ReflectUtils", e.getMessage());
        }
        return result;
    }

    public static Object invokeStaticMethod(String className,
            String methodName, Class[] paramClass, Object... args) {
        Object result = null;
        try {
            Class<?> cls = Class.forName(className);
            if( hasDeclaredMethod(cls,methodName) ) {
                Method method = cls.getMethod(methodName, paramClass);
                // Method.invoke ignores the target argument for static methods, so the Class
                // object passed here is not used.
                result = method.invoke(cls, args);
            }
        } catch (Exception e) {
            Logger.e("ReflectUtils", e.getMessage());
        }
        return result;
    }

    /*
     *   函数描述: 判断某个类是否存在某个函数(通过函数名判断)
     */
    public static boolean hasDeclaredMethod(Class cls, String methodName) {
        try {
            Method[] method = cls.getDeclaredMethods();
            for (Method mt : method) {
                if( methodName.equals((mt.getName()))) {
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.e("ReflectUtils", e.getMessage());
        }
        return false;
    }
}
