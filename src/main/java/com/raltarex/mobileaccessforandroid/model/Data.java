/*
 * Process-wide singleton holding shared model state: accounts, devices, pages, the selected
 * account index, form-fill data, current page, online flag and a trusted certificate. getData
 * creates the instance on its first call. The collection getters likewise create their objects on
 * first use, so they do not return null. Only the trusted certificate accessors are synchronized.
 */
package com.raltarex.mobileaccessforandroid.model;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class Data {

	private static Data _this = null;
	
    private Accounts accounts;
    private Devices devices;
    private Pages pages;
    private int selectedAccount = 0;
    ArrayList<BSSOFormFillData> formfillData = new ArrayList<BSSOFormFillData>();
    private String lastAccount;
    private boolean accountAdded; 
    /**
     * Stays -1 until setCurrentPage is called.
     */
    private int currentPage = -1;
    private boolean isOnline = false;
    private X509Certificate trustedCert;
    private boolean selectShortcut;
    
    private Data() {
    }
    
    public static Data getData() {
    	if (_this == null) {
    		_this = new Data();
    	}
    	return _this;
    }
    
    /**
     * Empties the account and device lists in place, so any held reference to those lists sees
     * them empty, and replaces pages with a new object. Current page, form-fill data, last
     * account, flags and certificate keep their values.
     */
    public void reset() {
    	getAccounts().getAccounts().clear();
    	getDevices().getDevices().clear();
    	pages = new Pages();
    	selectedAccount = 0;
    }
    
	public Accounts getAccounts() {
		if (accounts == null) {
			accounts =  new Accounts();
		}
		return accounts;
	}
	public Devices getDevices() {
		if (devices == null) {
			devices = new Devices();
		}
		return devices;
	}
	public Pages getPages() {
		if (pages == null) {
			pages = new Pages();
		}
		return pages;
	}
	public int getSelectedAccount() {
		return selectedAccount;
	}
	public void setSelectedAccount(int selectedAccount) {
		this.selectedAccount = selectedAccount;
	}

	// selects the account with the given system account name, or the first one if none matches
	public void setSelectedAccount(String systemAccountName) {
		// The reset to 0 comes first, so a null, empty or unmatched name leaves the first account
		// selected. A match stores the index that indexOf finds.
		this.selectedAccount = 0;
		if (systemAccountName == null || systemAccountName.length() == 0) {
			return;
		}
		for (Account account: getAccounts().getAccounts()) {
			if (account.getAccount() != null && systemAccountName.equals(account.getAccount().name)) {
				this.selectedAccount = getAccounts().getAccounts().indexOf(account);
				return;
			}
		}
		
	}
	
	/**
	 * Returns null when the index is at or past the list size, for example index 3 with three
	 * accounts.
	 */
	public Account getCurrentAccount() {
		if (selectedAccount < getAccounts().getAccounts().size()) {
			return getAccounts().getAccounts().get(selectedAccount);
		}
		return null;
	}

	/**
	 * Unlike setSelectedAccount, returns null rather than the first account when nothing matches.
	 */
	public Account getAccount(String systemAccountName) {
		if (systemAccountName != null) {
			for (Account account: getAccounts().getAccounts()) {
				if (account.getAccount() != null && systemAccountName.equals(account.getAccount().name)) {
					return account;
				}
			}
		}
		return null;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public ArrayList<BSSOFormFillData> getFormfillData() {
		return formfillData;
	}

	public void setFormfillData(ArrayList<BSSOFormFillData> formfillData) {
		this.formfillData = formfillData;
	}

	public String getLastAccount() {
		return lastAccount;
	}

	public void setLastAccount(String lastAccount) {
		this.lastAccount = lastAccount;
	}

	public boolean isAccountAdded() {
		return accountAdded;
	}

	public void setAccountAdded(boolean setAccountAdded) {
		this.accountAdded = setAccountAdded;
	}

	/**
	 * @return the selectShortcut
	 */
	public boolean isSelectShortcut() {
		return selectShortcut;
	}

	/**
	 * @param selectShortcut the selectShortcut to set
	 */
	public void setSelectShortcut(boolean selectShortcut) {
		this.selectShortcut = selectShortcut;
	}

	public synchronized void setTrustedCertificate(X509Certificate cert) {
		trustedCert = cert;
	}
	
	public synchronized X509Certificate getTrustedCertificate() {
		return trustedCert;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}
	
}
