// Stand-in for the sibling module's remote-service calls. A service <I>Name of app <app> of product
// <product> is answered by class kd.<product>.<app>.mservice.Name (leading interface "I" dropped):
// the public method of that name and argument count is called on a new instance.
package kd.sit.sitbp.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

public class SITMServiceUtils {
    public static Object invokeSITService(String appId, String serviceName, String methodName, Object[] args) {
        return invoke("sit", appId, serviceName, methodName, args);
    }

    public static Object invokeSWCService(String appId, String serviceName, String methodName, Object[] args) {
        return invoke("swc", appId, serviceName, methodName, args);
    }

    private static Object invoke(String product, String appId, String serviceName, String methodName, Object[] args) {
        String simple = serviceName.length() > 1 && serviceName.charAt(0) == 'I' && Character.isUpperCase(serviceName.charAt(1))
            ? serviceName.substring(1) : serviceName;
        String className = "kd." + product + "." + appId + ".mservice." + simple;
        int argc = args == null ? 0 : args.length;
        try {
            Class<?> clazz = Class.forName(className);
            for (Method m : clazz.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == argc) {
                    return m.invoke(clazz.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new KDBizException("no method " + methodName + " with " + argc + " arguments in " + className);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(String.valueOf(cause));
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("service " + appId + "/" + serviceName + " is not available: " + e);
        }
    }
}
