package com.calvodex.ads.fw.common.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

/**
 * Loads a class named in data only when it is of an allowed type, and then gives its
 * constructors, methods and instances.
 */
public class WhitelistedReflectionHandler {

    private Class<?> loadedClass = null;

    /**
     * Loads the class; it must be, extend or implement the allowed type (or the other allowed
     * type, when given).
     */
    public Class<?> forName(String className, String allowedType, String otherAllowedType) throws ClassNotFoundException {
        Class<?> candidate = Class.forName(className);
        if (!isOfType(candidate, allowedType) && !isOfType(candidate, otherAllowedType)) {
            throw new SecurityException(className + " is not a " + allowedType);
        }
        this.loadedClass = candidate;
        return candidate;
    }

    public Class<?> forName(String className, String allowedType) throws ClassNotFoundException {
        return forName(className, allowedType, null);
    }

    /**
     * Loads the class; its name must be in the safe list.
     */
    public Class<?> forName(String className, Set<String> safeList) throws ClassNotFoundException {
        if (className == null || safeList == null || !safeList.contains(className)) {
            throw new SecurityException(className + " is not in the safe list");
        }
        this.loadedClass = Class.forName(className);
        return this.loadedClass;
    }

    /**
     * Loads the class; it must be of one of the allowed types (names of classes or interfaces),
     * or of the allowed type when given.
     */
    public Class<?> forName(String allowedType, Set<String> allowedTypes, String className) throws ClassNotFoundException {
        Class<?> candidate = Class.forName(className);
        boolean allowed = isOfType(candidate, allowedType);
        for (String type : allowedTypes) {
            allowed |= isOfType(candidate, type);
        }
        if (!allowed) {
            throw new SecurityException(className + " is none of " + allowedTypes);
        }
        this.loadedClass = candidate;
        return candidate;
    }

    private static boolean isOfType(Class<?> candidate, String typeName) {
        if (typeName == null || typeName.isEmpty()) {
            return false;
        }
        try {
            return Class.forName(typeName).isAssignableFrom(candidate);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private Class<?> getLoadedClass() {
        if (this.loadedClass == null) {
            throw new IllegalStateException("No class loaded");
        }
        return this.loadedClass;
    }

    public Constructor<?> getConstructor(Class<?>... parameterTypes) throws NoSuchMethodException {
        return getLoadedClass().getConstructor(parameterTypes);
    }

    /**
     * The declared method of the loaded class; its name must be the allowed one.
     */
    public Method getDeclaredMethod(String methodName, String allowedMethodName, Class<?>... parameterTypes) throws NoSuchMethodException {
        if (methodName == null || !methodName.equals(allowedMethodName)) {
            throw new SecurityException("Method " + methodName + " is not allowed");
        }
        return getLoadedClass().getDeclaredMethod(methodName, parameterTypes);
    }

    /**
     * A new instance of the loaded class, made by its no-argument constructor.
     */
    public Object newInstance() throws InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return getLoadedClass().getConstructor().newInstance();
    }
}
