/*
 * Stand-in for CDT's DSF RequestMonitor (CDT is not on Maven Central). It carries the status of one
 * request; done() runs handleCompleted() on the executor that the monitor was made with. The parent
 * monitor is accepted as CDT's constructor takes it; no caller here passes one.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RequestMonitor {
	private final Executor executor;
	private volatile IStatus status = Status.OK_STATUS;

	public RequestMonitor(Executor executor, RequestMonitor parentRequestMonitor) {
		this.executor = executor;
	}

	public IStatus getStatus() {
		return status;
	}

	public void setStatus(IStatus status) {
		this.status = status;
	}

	public boolean isSuccess() {
		return status.isOK();
	}

	public void done() {
		executor.execute(this::handleCompleted);
	}

	protected void handleCompleted() {
	}
}
