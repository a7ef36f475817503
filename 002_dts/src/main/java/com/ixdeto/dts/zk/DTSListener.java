package com.ixdeto.dts.zk;

/**
 * Watches one node's data. T is read from the implementing class's type argument, so the node's
 * JSON reaches dataChanged already parsed.
 */
public interface DTSListener<T> {

	/**
	 * Called with the new data each time the node's data changes; null when the node is empty.
	 */
	void dataChanged(T data);
}
