package io.library.android.net;

import io.library.android.net.type.NetType;

import java.lang.reflect.Method;

/**
 * One subscriber method found on an observer: its parameter type, the method and the network type it listens to.
 */
public class NetworkMethodManager {

    /**
     * Type of the method's single parameter.
     */
    private final Class<?> type;
    /**
     * The annotated method.
     */
    private final Method method;
    /**
     * Network type named in the method's annotation.
     */
    private final NetType netType;

    public NetworkMethodManager(Class<?> type, Method method, NetType netType) {
        this.type = type;
        this.method = method;
        this.netType = netType;
        // Subscriber methods may be private or protected.
        this.method.setAccessible(true);
    }

    public Class<?> getType() {
        return type;
    }

    public Method getMethod() {
        return method;
    }

    public NetType getNetType() {
        return netType;
    }
}
