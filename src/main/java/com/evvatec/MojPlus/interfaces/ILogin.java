/*
 * Callback that receives an int status for the login response.
 */
package com.evvatec.MojPlus.interfaces;

public interface ILogin {
	public void responseLogin(int status);
}
