/*
 * Marks a method, readable at runtime, as a network-state subscriber; netType selects which
 * NetType it wants, defaulting to AUTO.
 */
package io.library.android.net.annoation;

import io.library.android.net.type.NetType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface NetStateSubscribe {
    //监听wifi和移动
    NetType netType() default NetType.AUTO;
}
