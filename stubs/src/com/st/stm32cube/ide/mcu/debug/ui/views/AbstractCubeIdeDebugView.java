/*
 * Stand-in for the host IDE's debug view base, which is not published. It follows the sessions of the
 * stand-in debugger (GdbLaunch): when one starts, its target is halted and handleDebugContext() is
 * called; when it terminates, handleUnsupportedContext(). Memory commands run in order on one thread
 * against the session's in-memory target and complete their request monitors there.
 */
package com.st.stm32cube.ide.mcu.debug.ui.views;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataReadMemoryInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataWriteMemoryInfo;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.ILaunchesListener2;
import org.eclipse.debug.core.model.MemoryByte;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.part.ViewPart;

public abstract class AbstractCubeIdeDebugView extends ViewPart implements ILaunchesListener2 {
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final DebugContextManager contextManager = new DebugContextManager();
	private volatile boolean disposed;

	public abstract void handleDebugContext();

	public abstract void handleUnsupportedContext();

	protected abstract void refreshGUI();

	@Override
	public void createPartControl(Composite parent) {
		ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
		launchManager.addLaunchListener(this);
		launchesAdded(launchManager.getLaunches());
	}

	@Override
	public void dispose() {
		disposed = true;
		DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(this);
		executor.shutdown();
		super.dispose();
	}

	@Override
	public void launchesAdded(ILaunch[] launches) {
		for (ILaunch launch : launches) {
			if (launch instanceof GdbLaunch && !launch.isTerminated()) {
				contextManager.setLaunch((GdbLaunch) launch);
				runInUI(this::handleDebugContext);
			}
		}
	}

	@Override
	public void launchesTerminated(ILaunch[] launches) {
		for (ILaunch launch : launches) {
			if (launch == contextManager.getLaunch()) {
				contextManager.setLaunch(null);
				runInUI(this::handleUnsupportedContext);
			}
		}
	}

	@Override
	public void launchesRemoved(ILaunch[] launches) {
	}

	@Override
	public void launchesChanged(ILaunch[] launches) {
	}

	public DebugContextManager getContextManager() {
		return contextManager;
	}

	public ExecutorService getExecutor() {
		return executor;
	}

	protected Callable<MIDataReadMemoryInfo> createReadMemoryCommand(String address, int bytes) {
		return () -> {
			byte[] data = contextManager.getLaunch().readMemory(Long.decode(address), bytes);
			MemoryByte[] block = new MemoryByte[bytes];
			for (int i = 0; i < bytes; i++) {
				block[i] = new MemoryByte(data[i]);
			}
			return new MIDataReadMemoryInfo(block);
		};
	}

	protected Callable<MIDataWriteMemoryInfo> createWriteMemoryCommand(String address, String value, int bytes) {
		return () -> {
			long newValue = Long.decode(value);
			byte[] data = new byte[bytes];
			for (int i = 0; i < bytes; i++) {
				data[i] = (byte) (newValue >> 8 * i);
			}
			contextManager.getLaunch().writeMemory(Long.decode(address), data);
			return new MIDataWriteMemoryInfo();
		};
	}

	protected void executeReadMemoryCommand(Callable<MIDataReadMemoryInfo> command,
			DataRequestMonitor<MIDataReadMemoryInfo> rm) {
		execute(command, rm);
	}

	protected void executeWriteMemoryCommand(Callable<MIDataWriteMemoryInfo> command,
			DataRequestMonitor<MIDataWriteMemoryInfo> rm) {
		execute(command, rm);
	}

	/**
	 * Reads after all earlier requests and then refreshes the view on the UI thread.
	 */
	protected void readMemory(String address, int size) {
		executeReadMemoryCommand(createReadMemoryCommand(address, size),
				new DataRequestMonitor<MIDataReadMemoryInfo>(executor, null) {
					@Override
					protected void handleCompleted() {
						runInUI(AbstractCubeIdeDebugView.this::refreshGUI);
					}
				});
	}

	private <V> void execute(Callable<V> command, DataRequestMonitor<V> rm) {
		executor.execute(() -> {
			try {
				rm.setData(command.call());
			} catch (Exception e) {
				rm.setStatus(new Status(IStatus.ERROR, "sfrview.stubs", "Target access failed: " + e, e)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			rm.done();
		});
	}

	private void runInUI(Runnable runnable) {
		Display.getDefault().asyncExec(() -> {
			if (!disposed) {
				runnable.run();
			}
		});
	}
}
