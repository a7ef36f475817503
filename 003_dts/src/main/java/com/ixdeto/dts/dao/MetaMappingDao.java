/*
 * Stores one MetaMappingTablePO record; no reads are declared here.
 */
package com.ixdeto.dts.dao;

import com.ixdeto.dts.po.MetaMappingTablePO;

public interface MetaMappingDao {

    public void addMetaMappingTable(MetaMappingTablePO metaMappingTablePO);
}
