/*
 * Lookups of AppPO records by env, by a list of envs, by appId, or by a keyword matched against id
 * or name.
 */
package com.ixdeto.dts.dao;

import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.po.AppPO;

import java.util.List;

public interface AppDao {

    public List<AppPO> findApps(DTSEnv env);

    public List<AppPO> findAllApps();

    public List<AppPO> findApps(List<DTSEnv> env);

    public AppPO findAppByAppId(DTSEnv env,String appId);

    public List<AppPO> findAppByIdOrNameLike(DTSEnv env,String keyword);
}
