/*
 * Delivers network-type changes to subscriber objects on Android 5.0 and above, receiving them as
 * ConnectivityManager network callbacks. registerObserver scans an observer's class chain once for
 * NetStateSubscribe methods, validates them and stores them in networkList keyed by the observer.
 * onAvailable and onLost read the current NetType through NetworkUtils and post it. post filters
 * the stored methods by parameter type and requested network, and invoke calls each one by
 * reflection through mPlatform. The map is a ConcurrentHashMap created under this object's lock,
 * since system callbacks and registration calls need not share a thread.
 */
package io.library.android.net;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import io.library.android.net.annoation.NetStateListen;
import io.library.android.net.annoation.NetStateSubscribe;
import io.library.android.net.type.NetType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 网络变化回调（Android 5.0 及以上）
 * <p>
 * 这个类的对象通过 ConnectivityManager.registerNetworkCallback 注册，代替广播形式接收网络变化。
 */
public class NetworkStateCallBackImpl extends ConnectivityManager.NetworkCallback {

    /**
     * 线程调度
     */
    private Platform mPlatform;
    /**
     * 存储的所有的注解方法
     */
    private Map<Object, List<NetworkMethodManager>> networkList;

    NetworkStateCallBackImpl() {
        this.mPlatform = Platform.get();
    }

    /**
     * 获取注解集合
     *
     * @return
     */
    private synchronized Map<Object, List<NetworkMethodManager>> getNetworkList() {
        // Created lazily, and recreated after unregisterAllObservers nulls it. Being synchronized,
        // two first calls cannot build two maps. Sharing the lock with unregisterAllObservers
        // keeps the reset from interleaving with creation.
        if (this.networkList == null) {
            this.networkList = new ConcurrentHashMap<>();
        }
        return this.networkList;
    }

    /**
     * 一个网络连接成功时调用。
     * 对于请求的网络，这将是之前 onLost(Network) 的 corresponding，在网络的给定层上，onAvailable() 只会被调用一次
     * （例如，如果请求同时有 Internet 和 mms，则每个都调用一次，并且任何一个网络都可能在任何时间被拆除。）
     * * @param network
     */
    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        // Both this and onLost ignore the network argument and re-read the overall active network.
        // The value posted is whatever is active at that moment: for example, NONE after the last
        // network drops, or still WIFI if some other network is lost.
        post(NetworkUtils.getNetworkType());
    }

    /**
     * 当一个网络因为断开连接或者达到意图变成断开时被调用了 onLosing(Network, int)
     *
     * @param network
     */
    @Override
    public void onLost(Network network) {
        super.onLost(network);
        post(NetworkUtils.getNetworkType());
    }

    /**
     * 当网络要被拆除时调用（或者是广播或者丢失所有连接(路由)，
     * 这是预先通知网络快要消失。这将较早的在断开之前会叫它因为这意味着小的代理延时(以毫秒为单位附属于 maxMsToLive)
     *
     * @see super.onLosing(Network, int)
     */
    @Override
    public void onLosing(Network network, int maxMsToLive) {
        // Only the base behaviour runs and nothing is posted, so observers learn of the loss
        // through onLost.
        super.onLosing(network, maxMsToLive);
    }

    /**
     * 当一个网络的能力已经改变时被调用 例如：它现在已经进入互联网并且可以通信时
     * 当其它事物修改后将调用此方法，例如： NET_CAPABILITY_SUPPORTS_HIPRI （不常见）或者
     * LinkProperties （通常是因为网络链接更改）
     *
     * @param network
     * @param networkCapabilities
     */
    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        // Capability changes are not forwarded to observers.
        super.onCapabilitiesChanged(network, networkCapabilities);
    }

    /**
     * 遍历所有的观察者
     *
     * @param netType 当前网络类型
     */
    private void post(NetType netType) {
        if (getNetworkList().isEmpty()) {
            return;
        }
        // The key-set view of a ConcurrentHashMap allows observers to be added or removed during
        // the loop without ConcurrentModificationException. An entry removed meanwhile makes get
        // return null, which the next check skips.
        Set<Object> set = getNetworkList().keySet();
        for (Object getter : set) {
            List<NetworkMethodManager> networkManagerList = getNetworkList().get(getter);
            if (networkManagerList != null && !networkManagerList.isEmpty()) {
                for (NetworkMethodManager networkManager : networkManagerList) {
                    // Only entries whose getType() equals the runtime class of netType, or is a
                    // supertype of it, pass on to the network check.
                    if (networkManager.getType().isAssignableFrom(netType.getClass())) {
                        // 后网络类型为自动感应或全匹配
                        switch (networkManager.getNetType()) {
                            // With WIFI arriving, AUTO and WIFI methods run. With NONE, AUTO, WIFI
                            // and MOBILE methods all run. A method whose requested netType is any
                            // other value falls to default and is never called.
                            case AUTO:
                                invoke(networkManager, getter, netType);
                                break;
                            case WIFI:
                                if (netType == NetType.WIFI || netType == NetType.NONE) {
                                    invoke(networkManager, getter, netType);
                                }
                                break;
                            case MOBILE:
                                if (netType == NetType.MOBILE || netType == NetType.NONE) {
                                    invoke(networkManager, getter, netType);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 找到匹配的方法，直接调用
     * 如果是主线程发射，在主线程执行
     * 如果是子线程发射，在子线程执行。
     *
     * @param networkManager
     * @param getter
     * @param netType        当前网络类型
     */
    private void invoke(final NetworkMethodManager networkManager, final Object getter, final NetType netType) {
        // The reflective call runs inside a Runnable that mPlatform executes. An exception the
        // subscriber throws arrives wrapped in InvocationTargetException and is logged rather than
        // propagated.
        mPlatform.execute(new Runnable() {
            @Override
            public void run() {
                Method execute = networkManager.getMethod();
                try {
                    execute.invoke(getter, netType);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    Log.e(NetworkManager.LOG_TAG, "invoke error : ", e);
                }
            }
        });
    }

    /**
     * 注册观察者
     *
     * @param getter
     */
    void registerObserver(Object getter) {
        // ConcurrentHashMap rejects null keys, so a null observer throws NullPointerException
        // here. An observer already present is not rescanned, and one whose scan finds nothing is
        // not stored.
        List<NetworkMethodManager> networkList = getNetworkList().get(getter);
        if (networkList == null) {
            networkList = findAnnotationMethods(getter);
            if (!networkList.isEmpty()) {
                getNetworkList().put(getter, networkList);
            }
        }
    }

    /**
     * 查找所有带注解的方法
     *
     * @param getter
     * @return
     */
    private List<NetworkMethodManager> findAnnotationMethods(Object getter) {
        List<NetworkMethodManager> networkList = new ArrayList<>();
        // 类上必须有 NetStateListen 注解
        if (!findHasNetworkStateListenAnnotation(getter)) {
            return networkList;
        }
        List<Method> methods = findAllAvailableMethods(getter);
        for (Method method : methods) {
            // 查找每个方法体上 注解
            if (method.isAnnotationPresent(NetStateSubscribe.class)) {
                NetStateSubscribe subscribe = method.getAnnotation(NetStateSubscribe.class);
                if (subscribe == null) {
                    continue;
                }
                //返回值必须是 void
                if (!"void".equals(method.getGenericReturnType().toString())) {
                    throw new RuntimeException(method.getName() + "方法返回值必须是void");
                }
                //方法参数个数有且仅有1
                Class<?>[] parameterType = method.getParameterTypes();
                if (parameterType.length != 1) {
                    throw new RuntimeException(method.getName() + "方法参数有且仅有1个");
                }
                // The sole parameter class and the annotation's netType are stored with the method
                // for matching in post.
                NetworkMethodManager networkMethodManager =
                        new NetworkMethodManager(parameterType[0], method, subscribe.netType());
                networkList.add(networkMethodManager);
            }
        }
        return networkList;
    }

    /**
     * 判断类是否包含 NetStateListen 注解
     *
     * @param getter
     * @return
     */
    private boolean findHasNetworkStateListenAnnotation(Object getter) {
        Class<?> clazz = getter.getClass();
        // 遍历当前类和它的父类
        while (clazz != null) {
            // Checks the runtime class, then each superclass up to Object, so an annotated
            // ancestor is enough.
            if (clazz.isAnnotationPresent(NetStateListen.class)) {
                return true;
            }
            clazz = clazz.getSuperclass();
        }
        return false;
    }

    /**
     * 获取当前类及其父类（到 IBaseActivity 为止）中声明的所有方法，包括公共方法、私有方法、受保护方法。
     *
     * @param getter
     * @return
     */
    private List<Method> findAllAvailableMethods(Object getter) {
        Class<?> clazz = getter.getClass();
        List<Method> allMethods = new ArrayList<>();
        // Stops at the first class whose simple name is IBaseActivity, in any package, so its
        // methods and those of its ancestors are excluded. An annotated method that an annotated
        // override replaces is left out, so the override is called once.
        while (clazz != null && !"IBaseActivity".equals(clazz.getSimpleName())) {// 遍历父类中的方法
            List<Method> thisMethods = new ArrayList<>(Arrays.asList(clazz.getDeclaredMethods()));
            // A snapshot of what the lower levels contributed, so methods of the current class are
            // compared only against subclass methods, never with each other.
            List<Method> subclassMethods = new ArrayList<>(allMethods);
            for (Method method : thisMethods) {
                int modifiers = method.getModifiers();
                // Private and static methods cannot be overridden, so they are kept without the
                // check. Example: Child and Parent both declare an annotated onNet(NetType).
                // Child.onNet is added at the Child level, and at the Parent level isOverridden
                // finds it, so Parent.onNet is dropped. If Child's version lacks the annotation,
                // Parent.onNet is kept, and Method.invoke dispatches virtually to Child's body.
                if (Modifier.isPrivate(modifiers) || Modifier.isStatic(modifiers)
                        || !isOverridden(method, subclassMethods)) {
                    allMethods.add(method);
                }
            }
            clazz = clazz.getSuperclass();
        }
        return allMethods;
    }

    /**
     * Matches on name and exact parameter types against non-private annotated methods only. Return
     * types are not compared.
     */
    private boolean isOverridden(Method method, List<Method> subclassMethods) {
        for (Method m : subclassMethods) {
            if (!Modifier.isPrivate(m.getModifiers()) && m.isAnnotationPresent(NetStateSubscribe.class)
                    && m.getName().equals(method.getName())
                    && Arrays.equals(m.getParameterTypes(), method.getParameterTypes())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 取消注册某个观察者
     *
     * @param getter
     */
    void unregisterObserver(Object getter) {
        // A null observer throws NullPointerException from the map or from getClass. The log line
        // is written whether or not the observer was present.
        if (!getNetworkList().isEmpty()) {
            getNetworkList().remove(getter);
        }
        Log.d(NetworkManager.LOG_TAG, getter.getClass().getName() + "注销成功");
    }

    /**
     * 取消所有注册
     */
    synchronized void unregisterAllObservers() {
        // Holding the same lock as getNetworkList, this clears and drops the map, so the next
        // registration starts with a new one.
        if (!getNetworkList().isEmpty()) {
            getNetworkList().clear();
            this.networkList = null;
        }
        Log.d(NetworkManager.LOG_TAG, "注销所有监听成功");
    }
}
