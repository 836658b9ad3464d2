/*
 * A checked exception that carries no message or cause; the only constructor takes no arguments.
 */
package com.st.stm32cube.ide.mcu.sfrview.model;

public class SfrXMLException extends Exception{
	
	private static final long serialVersionUID = 2377018978013948226L;

	
	public SfrXMLException() {
		super();
	}
	
}
