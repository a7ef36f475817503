/*
 * Marks a type with a table name or a classpath table-description path, a concurrency count
 * defaulting to one, and the field-naming mode class used when records are built.
 */
package com.ixdeto.dts.sdk.annotation;

import com.ixdeto.dts.field.DTSFieldNameMode;
import com.ixdeto.dts.field.RawMode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface DTSTable {
    /**
     * 表名,
     * 也可以为表描述文件以【.table】结尾的 classpath路径
     */
    String value();
    int concurrent() default 1;
    Class<? extends DTSFieldNameMode> fieldNameMode() default RawMode.class;
}
