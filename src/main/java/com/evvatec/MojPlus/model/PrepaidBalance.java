/*
 * Holds a prepaid account's balance, expiration date text and whether its validity can be
 * extended. The constructor sets 0.0, an empty string and false, so the getters return these until
 * a setter runs.
 */
package com.evvatec.MojPlus.model;

public class PrepaidBalance {
	private double balance;
	private String accountExpirationDate;
	private boolean canExtendValidity;
	
	public PrepaidBalance() {
		balance = 0.0;
		accountExpirationDate = "";
		canExtendValidity = false;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public String getAccountExpirationDate() {
		return accountExpirationDate;
	}

	public void setAccountExpirationDate(String accountExpirationDate) {
		this.accountExpirationDate = accountExpirationDate;
	}

	public boolean isCanExtendValidity() {
		return canExtendValidity;
	}

	public void setCanExtendValidity(boolean canExtendValidity) {
		this.canExtendValidity = canExtendValidity;
	}
}
