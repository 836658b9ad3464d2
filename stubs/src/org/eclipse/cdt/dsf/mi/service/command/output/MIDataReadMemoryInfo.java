/*
 * Stand-in for CDT's MI -data-read-memory result (CDT is not on Maven Central): the bytes read from the
 * target, lowest address first.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import org.eclipse.debug.core.model.MemoryByte;

public class MIDataReadMemoryInfo {
	private final MemoryByte[] memoryBlock;

	public MIDataReadMemoryInfo(MemoryByte[] memoryBlock) {
		this.memoryBlock = memoryBlock;
	}

	/** A failed read completes its request monitor with an error status instead. */
	public boolean isError() {
		return false;
	}

	public MemoryByte[] getMIMemoryBlock() {
		return memoryBlock;
	}
}
