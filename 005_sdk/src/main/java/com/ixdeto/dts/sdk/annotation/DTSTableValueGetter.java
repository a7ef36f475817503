package com.ixdeto.dts.sdk.annotation;

import cn.hutool.core.io.resource.ResourceUtil;

import java.util.regex.Pattern;

public class DTSTableValueGetter {

    /**
     * 正则匹配 以【.table】结尾的 classpath路径
     */
    public static final String pattern = "^[\\w_\\-\\@\\/\\*]+\\.table$";

    /**
     * A value like "dts/order.table" returns that classpath file read as UTF-8 without its outer
     * whitespace, while "order" returns unchanged. "a.b.table" does not match because '.' is
     * outside the character class, so it is returned as is.
     */
    public static String getValue(DTSTable dtsTable) {
        boolean matches = Pattern.matches(pattern, dtsTable.value());
        if (matches) {
            return ResourceUtil.readUtf8Str("classpath:" + dtsTable.value()).trim();
        }
        return dtsTable.value();
    }
}
