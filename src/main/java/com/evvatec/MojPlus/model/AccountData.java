/*
 * Groups two account lists and a roaming limit object. The constructor creates both lists, and
 * clear empties them in place and sets the roaming object to null.
 */
package com.evvatec.MojPlus.model;

import java.util.ArrayList;

public class AccountData {
	public ArrayList<BaseObject> baseArr;
	public ArrayList<ServicePlanObject> servicePlanArr;
	public RoamingDataLimitObject roamingDataLimitObject;
	
	public AccountData() {
		baseArr = new ArrayList<BaseObject>();
		servicePlanArr = new ArrayList<ServicePlanObject>();
	}
	
	public void clear() {
		baseArr.clear();
		servicePlanArr.clear();
		roamingDataLimitObject = null;
	}
}
