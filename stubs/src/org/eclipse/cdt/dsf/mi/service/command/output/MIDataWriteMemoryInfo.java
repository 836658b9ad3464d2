/*
 * Stand-in for CDT's MI -data-write-memory result (CDT is not on Maven Central). A write answers no
 * data; its request monitor's status tells whether it succeeded.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

public class MIDataWriteMemoryInfo {
}
