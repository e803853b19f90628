package com.evvatec.MojPlus.helper;

/**
 * Global settings
 */
public class Settings {

}
