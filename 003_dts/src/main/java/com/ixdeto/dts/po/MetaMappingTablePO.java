package com.ixdeto.dts.po;

/**
 * Named only by MetaMappingDao, which nothing calls; it has no members.
 */
public class MetaMappingTablePO {
}
