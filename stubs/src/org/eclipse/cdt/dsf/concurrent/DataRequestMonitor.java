/*
 * Stand-in for CDT's DSF DataRequestMonitor (CDT is not on Maven Central): a RequestMonitor that also
 * carries the data that the request produced.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

public class DataRequestMonitor<V> extends RequestMonitor {
	private volatile V data;

	public DataRequestMonitor(Executor executor, RequestMonitor parentRequestMonitor) {
		super(executor, parentRequestMonitor);
	}

	public V getData() {
		return data;
	}

	public void setData(V data) {
		this.data = data;
	}
}
