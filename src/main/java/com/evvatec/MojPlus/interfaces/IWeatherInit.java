/*
 * Callback that passes an int status for the weather-init response.
 */
package com.evvatec.MojPlus.interfaces;

public interface IWeatherInit {
	public void responseWeatherInit(int status);
}
