/*
 * Delivers network-type changes to subscriber objects below Android 5.0, driven by the
 * connectivity broadcast that NetworkManager registers. registerObserver scans an observer's class
 * chain once for methods carrying NetStateSubscribe, checks their shape, and keeps them in
 * networkList keyed by the observer. Each matching broadcast reads the current NetType through
 * NetworkUtils, which needs NetworkManager.init to have run. post then filters the stored methods
 * by type and requested network, and invoke calls each one by reflection through mPlatform.
 * Observers stay in the map until unregisterObserver or unregisterAllObservers removes them.
 */
package io.library.android.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import io.library.android.net.annoation.NetStateListen;
import io.library.android.net.annoation.NetStateSubscribe;
import io.library.android.net.type.NetType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 网络类型发生改变广播接收者
 */
public class NetworkChangeBroadcastReceiver extends BroadcastReceiver {

    /**
     * 线程调度
     */
    private Platform mPlatform;
    /**
     * 存储的所有的注解方法
     */
    private Map<Object, List<NetworkMethodManager>> networkList;

    /**
     * Package-private, so only code in this package, such as NetworkManager, builds it. The
     * Platform is fetched once and reused for every dispatch.
     */
    NetworkChangeBroadcastReceiver() {
        this.mPlatform = Platform.get();
    }

    /**
     * 获取注解集合
     *
     * @return
     */
    private Map<Object, List<NetworkMethodManager>> getNetworkList() {
        // Created lazily, and created again after unregisterAllObservers nulls the field, so every
        // access goes through this getter rather than the field.
        if (this.networkList == null) {
            this.networkList = new HashMap<>();
        }
        return this.networkList;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with no intent or no action is ignored. The action match below ignores case.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        if (intent.getAction().equalsIgnoreCase(NetworkManager.ANDROID_NET_CHANGE_ACTION)) {
            // The type is read fresh when the broadcast is handled rather than taken from intent
            // extras, so every subscriber in one delivery sees the same value.
            post(NetworkUtils.getNetworkType());
        }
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
        for (Object getter : getNetworkList().keySet()) {
            List<NetworkMethodManager> networkManagerList = getNetworkList().get(getter);
            if (networkManagerList != null) {
                for (NetworkMethodManager networkManager : networkManagerList) {
                    // isAssignableFrom lets through only entries whose getType() is the runtime
                    // class of netType or a supertype of it, so a method whose recorded type
                    // cannot accept a NetType is skipped.
                    if (networkManager.getType().isAssignableFrom(netType.getClass())) {
                        // 后网络类型为自动感应或全匹配
                        //noinspection SwitchStatementWithoutDefaultBranch
                        switch (networkManager.getNetType()) {
                            // AUTO methods hear every type. WIFI and MOBILE methods hear their own
                            // type plus NONE, so they also learn of a disconnect. For example,
                            // MOBILE reaches AUTO and MOBILE methods, while NONE reaches all
                            // three.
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
        // The reflective call is wrapped in a Runnable, and mPlatform decides where it runs.
        // IllegalAccessException, and InvocationTargetException wrapping whatever the subscriber
        // threw, are logged rather than rethrown.
        mPlatform.execute(new Runnable() {
            @Override
            public void run() {
                Method execute = networkManager.getMethod();
                try {
                    execute.invoke(getter, netType);
                } catch (IllegalAccessException e) {
                    Log.e(NetworkManager.LOG_TAG, "invoke error : ", e);
                } catch (InvocationTargetException e) {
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
        // Keys are compared with the observer's equals and hashCode. An observer already present
        // is not rescanned. One with no qualifying methods is not stored, so registering it again
        // repeats the scan.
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
                // The single parameter's class and the annotation's netType are stored with the
                // method. post matches on both.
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
            // Checks the runtime class and then each superclass up to Object, so an annotated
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
        // The walk stops at the first class whose simple name is IBaseActivity, in any package, so
        // that class and its ancestors add nothing. Without such a class, it climbs to Object.
        // getDeclaredMethods yields private, protected, package-private and static methods of one
        // level only; inherited ones are gathered as the loop climbs.
        while (clazz != null && !"IBaseActivity".equals(clazz.getSimpleName())) {// 遍历父类中的方法
            List<Method> thisMethods = new ArrayList<>(Arrays.asList(clazz.getDeclaredMethods()));
            allMethods.addAll(thisMethods);
            clazz = clazz.getSuperclass();
        }
        return allMethods;
    }

    /**
     * 取消注册某个观察者
     *
     * @param getter
     */
    void unregisterObserver(Object getter) {
        if (!getNetworkList().isEmpty()) {
            getNetworkList().remove(getter);
        }
        // The log line is written whether or not the observer was registered.
        Log.d(NetworkManager.LOG_TAG, getter.getClass().getName() + "注销成功");
    }

    /**
     * 取消所有注册
     */
    void unregisterAllObservers() {
        if (!getNetworkList().isEmpty()) {
            getNetworkList().clear();
            // Dropping the reference lets getNetworkList build a fresh map on the next
            // registration.
            this.networkList = null;
        }
        Log.d(NetworkManager.LOG_TAG, "注销所有监听成功");
    }
}
