package com.ixdeto.dts.dao;

import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.po.FilterPO;

public interface FilterDao {

    /**
     * At most one filter for an env, app and table; null when none matches.
     */
    public FilterPO findFilter(DTSEnv env,String appId,String tableName);
}
