package com.cgm.cgmassist.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Dispatches incoming customfunction calls by name to the methods registered for them.
 */
public class CustomfunctionUtil {

    private static final class Customfunction {
        private final Object target;
        private final Method method;

        private Customfunction(Object target, Method method) {
            this.target = target;
            this.method = method;
        }
    }

    private final ISerialCustomfunctionRegisterListener serialListener;
    private final Map<String, Customfunction> customfunctions = new ConcurrentHashMap<String, Customfunction>();
    private final CustomparamConverter converter = new CustomparamConverter();

    public CustomfunctionUtil(ISerialCustomfunctionRegisterListener serialListener) {
        this.serialListener = serialListener;
    }

    /**
     * Registers each public method that the class of the handler declares under its name,
     * those annotated with {@link SerialProcessing} for serial processing.
     */
    public void addCustomfunctionHandler(Object handler) {
        for (Method method : handler.getClass().getDeclaredMethods()) {
            if (Modifier.isPublic(method.getModifiers()) && !method.isSynthetic()) {
                addCustomfunction(method.getName(), handler, method, method.isAnnotationPresent(SerialProcessing.class));
            }
        }
    }

    /**
     * Registers one method under the name; the target is null for a static method.
     */
    public void addCustomfunction(String name, Object target, Method method, boolean serialProcessing) {
        method.setAccessible(true);
        customfunctions.put(name, new Customfunction(target, method));
        if (serialProcessing) {
            serialListener.serialCustomfunctionAdded(name);
        }
    }

    /**
     * Removes every customfunction registered with the handler.
     */
    public void removeCustomfunctionHandler(Object handler) {
        Iterator<Customfunction> it = customfunctions.values().iterator();
        while (it.hasNext()) {
            if (it.next().target == handler) {
                it.remove();
            }
        }
    }

    /**
     * Calls the method registered for the function. A Map parameter gets the param, a String
     * parameter the call id, a parameter of another class the param converted to that class.
     * @return the method's map, its other result converted to a customparam, or null where
     * it gives none (the method answers later with the call id)
     * @throws CustomfunctionUnknownException if no method is registered for the function
     * @throws Exception what the method throws
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> handleCustomfunction(String function, MultiHashMap<String, Object> param, String callId) throws Exception {
        Customfunction customfunction = customfunctions.get(function);
        if (customfunction == null) {
            throw new CustomfunctionUnknownException("Unknown customfunction '" + function + "'");
        }
        Class<?>[] types = customfunction.method.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i].isInstance(param)) {
                args[i] = param;
            } else if (types[i] == String.class) {
                args[i] = callId;
            } else {
                args[i] = converter.convertFromCustomparam(param, types[i]);
            }
        }
        Object result;
        try {
            result = customfunction.method.invoke(customfunction.target, args);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw (Exception) cause;
        }
        if (result == null || result instanceof Map) {
            return (Map<String, Object>) result;
        }
        return converter.convertToCustomparam(result);
    }
}
