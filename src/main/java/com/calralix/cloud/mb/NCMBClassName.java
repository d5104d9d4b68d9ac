/*
 * Kept at runtime on types; NCMBObject reads its value as the data store class name and falls back
 * to the simple class name.
 */
package com.calralix.cloud.mb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * NCMBObjectのサブクラスに付けるデータストアのクラス名です。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NCMBClassName {
    String value();
}
