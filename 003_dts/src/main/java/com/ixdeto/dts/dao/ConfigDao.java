/*
 * Reads ConfigPO documents by env and changes their subscriber lists. updateSubscriber and
 * openOrCloseSubscriber take lastVersion, the version the caller last read, so a write made on a
 * stale copy can be refused.
 */
package com.ixdeto.dts.dao;

import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.po.ConfigPO;
import com.ixdeto.dts.po.SubscriberConfigPO;

import java.util.List;

public interface ConfigDao {

    public List<ConfigPO> getAllConfigs();

    public List<ConfigPO> getConfigs(List<DTSEnv> env);

    public ConfigPO getConfigByEnv(DTSEnv env);

    public void addSubscriber(ConfigPO configPO, SubscriberConfigPO subscriberConfigPO);

    public void updateSubscriber(ConfigPO configPO, SubscriberConfigPO subscriberConfigPO, Integer lastVersion);

    public void openOrCloseSubscriber(ConfigPO configPO, String uid, Boolean open, Integer lastVersion);
}
