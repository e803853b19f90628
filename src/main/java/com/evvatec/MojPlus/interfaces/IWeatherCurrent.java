/*
 * Callback that passes an int status for the current-weather response.
 */
package com.evvatec.MojPlus.interfaces;

public interface IWeatherCurrent {
	public void responseWeatherCurrent(int status);
}
