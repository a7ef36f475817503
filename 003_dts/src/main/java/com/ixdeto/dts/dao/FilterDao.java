package com.ixdeto.dts.dao;

import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.po.FilterPO;

public interface FilterDao {

    /**
     * At most one filter for an env, group and topic; null when none matches.
     */
    public FilterPO findFilters(DTSEnv env,String configGroup,String topic);
}
