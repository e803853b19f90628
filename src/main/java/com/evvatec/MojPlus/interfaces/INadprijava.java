/*
 * Callback that passes an int status to responseNadprijava.
 */
package com.evvatec.MojPlus.interfaces;

public interface INadprijava {
	public void responseNadprijava(int status);
}
