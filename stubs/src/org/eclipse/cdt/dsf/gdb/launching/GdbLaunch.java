/*
 * Stand-in for CDT's GdbLaunch (CDT is not on Maven Central): one debug session of the stand-in
 * debugger. Instead of a GDB connection to a board it holds the target itself: a little-endian byte
 * memory in which bytes never written read 0. The target stays halted until the session is terminated.
 */
package org.eclipse.cdt.dsf.gdb.launching;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.ISourceLocator;

public class GdbLaunch extends Launch {
	private final Map<Long, Byte> memory = new ConcurrentHashMap<>();
	private volatile boolean terminated;

	public GdbLaunch(ILaunchConfiguration launchConfiguration, String mode, ISourceLocator locator) {
		super(launchConfiguration, mode, locator);
	}

	public byte[] readMemory(long address, int count) {
		byte[] bytes = new byte[count];
		for (int i = 0; i < count; i++) {
			bytes[i] = memory.getOrDefault(address + i, (byte) 0);
		}
		return bytes;
	}

	public void writeMemory(long address, byte[] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			memory.put(address + i, bytes[i]);
		}
	}

	@Override
	public boolean canTerminate() {
		return !terminated;
	}

	@Override
	public boolean isTerminated() {
		return terminated;
	}

	@Override
	public void terminate() {
		terminated = true;
		fireTerminate();
	}
}
