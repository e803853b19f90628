/*
 * Callback with no arguments that signals logout has finished.
 */
package com.evvatec.MojPlus.interfaces;

public interface ILogout {
	public void logoutDidFinish();
}
