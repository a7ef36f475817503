package com.ixdeto.dts.zk;

/**
 * Watches the children of one node. T is read from the implementing class's type argument, so
 * each child's JSON arrives parsed; data is null for a child without data. The path is the
 * child's full path.
 */
public interface DTSChildrenListener<T> {

	void onChildAdded(T data, String path);

	void onChildUpdated(T data, String path);

	/**
	 * data is the child's last data before it was removed.
	 */
	void onChildRemoved(T data, String path);
}
