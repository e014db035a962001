/*
 * Holds a list of Account objects and a static list of change handlers that notifyChange() calls
 * in the order they were added. getAccounts() hands out the live list, so callers add and remove
 * entries on it directly, and equality compares the lists element by element using Account.equals.
 */
package com.raltarex.mobileaccessforandroid.model;

import java.util.ArrayList;
import java.util.List;

public class Accounts {

    /**
     * Static list shared by every instance; a screen removes its handler when it is destroyed.
     */
    private static List<ChangeHandler> changeHandlers = new ArrayList<ChangeHandler>();
    /**
     * Package-private, so code in the same package can read or replace it without the getter.
     */
    List<Account> accounts = new ArrayList<Account>();
    
    /**
     * Get accounts
     * @return
     */
    public List<Account> getAccounts() {
        return accounts;
    }

    /**
     * Add a change handler
     * @param handler
     */
    public static void addChangeHandler(ChangeHandler handler) {
        changeHandlers.add(handler);
    }

    public static void removeChangeHandler(ChangeHandler handler) {
        changeHandlers.remove(handler);
    }
    
    public static void notifyChange() {
        for (ChangeHandler handler : changeHandlers) {
            handler.onChange();
        }
    } 
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash changes whenever an account is added, removed or edited in a way that changes
        // its own hash, so an Accounts instance kept as a hash key goes stale.
        result = prime * result + ((accounts == null) ? 0 : accounts.hashCode());
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Accounts other = (Accounts)obj;
        if (accounts == null) {
            if (other.accounts != null)
                return false;
        } else if (!accounts.equals(other.accounts))
            return false;
        return true;
    }

}
