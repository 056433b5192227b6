package io.library.android.net.annoation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 选择性监听网络类型
 * 在订阅时使用@NetStateSubscribe来表示需要监听什么网络状态
 *
 * @see NetStateSubscribe
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface NetStateListen {
}
