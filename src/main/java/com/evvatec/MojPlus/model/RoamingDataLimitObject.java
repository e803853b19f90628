/*
 * Adds nothing to BaseObject; it only gives roaming data limits their own type.
 */
package com.evvatec.MojPlus.model;

public class RoamingDataLimitObject extends BaseObject {
}
