/*
 * Holds one sign-in account and builds the server URLs the app calls for it. The Android account's
 * name serves as the host, and the nam flag chooses between two fixed sets of endpoint paths. For
 * the grant, auth-code, refresh, contract-ID and form-fill getters, a value the server supplied in
 * the attached Application's name-value map replaces the built result. The static change-handler
 * list lets code that edits an account call notifyChange() to alert every registered listener.
 * Equality and hashing look only at the Android account's name and type and at the Application.
 */
package com.raltarex.mobileaccessforandroid.model;

import java.util.ArrayList;
import java.util.List;

public class Account {
    
    /**
     * Android account whose name is used as the host by getBaseUrl(); it must be set before any
     * URL method runs, or getBaseUrl() throws on the null reference.
     */
    private android.accounts.Account account;
    /**
     * Chooses the NAM_* paths when true and the XACCESS_* paths when false; it starts false, so an
     * account not yet marked uses the XACCESS_* set.
     */
    private boolean nam = false;
    /**
     * Server configuration; when it holds an override key, several endpoint getters return that
     * value instead of a built URL.
     */
    private Application application;
    /**
     * Created on first use by getCards(), so callers of that getter never see null.
     */
    private AuthCards cards;
    private ErrorCondition error;
    
    /**
     * Paths appended to getBaseUrl() when nam is false; the delete path already carries a query
     * string ending in revocationTargetId=, so the id goes straight after it.
     */
    public static final String XACCESS_ACCOUNT_METADATA_URL                    = "/osp/a/t1/auth/oauth2/metadata?output=json";
    public static final String XACCESS_ACCOUNT_GRANT_END_POINT                 = "/osp/a/t1/auth/oauth2/grant";
    public static final String XACCESS_ACCOUNT_AUTH_CODE_RESOLVE_END_POINT     = "/osp/a/t1/auth/oauth2/authcoderesolve";
    public static final String XACCESS_ACCOUNT_REFRESH_RESOLVE_END_POINT       = "/osp/a/t1/auth/oauth2/refresh";
    public static final String XACCESS_AUTHCARDS_METADATA_URL                  = "/osp/a/t1/auth/app/authCards";
    public static final String XACCESS_BSSO_METADATA_URL                       = "/osp/a/t1/auth/app/Formfill/metadata";
    public static final String XACCESS_BSSO_USERDATA_METADATA_URL              = "/osp/a/t1/auth/app/formfill/form/";
    public static final String XACCESS_BEARER_TOKEN_CONTRACT_ID                = "OAuthProvidercard";
    public static final String XACCESS_GET_REVOCATION_URL                      = "/osp/a/t1/auth/oauth2/getmyrevocationtargets";
    public static final String XACCESS_DELETE_REVOCATION_URL                   = "/osp/a/t1/auth/oauth2/deletemyrevocationtargets?authSourceId=IDVAuthSource&revocationTargetId=";

    /**
     * Paths used when nam is true; the auth-code and refresh endpoints share one path, and the
     * bearer-token contract ID is a plain identifier rather than a path.
     */
    public static final String NAM_ACCOUNT_METADATA_URL                        = "/nidp/mobileaccess/endpoint/configuration";
    public static final String NAM_BSSO_METADATA_URL                           = "/nidp/basicsso/formfill/metadata";
    public static final String NAM_OAUTH2_CONFIG_URL                           = "/nidp/oauth/nam/.well-known/openid-configuration";
    public static final String NAM_ACCOUNT_GRANT_END_POINT                     = "/nidp/oauth/nam/authz";
    public static final String NAM_ACCOUNT_AUTH_CODE_RESOLVE_END_POINT         = "/nidp/oauth/nam/mobiletoken";
    public static final String NAM_ACCOUNT_REFRESH_END_POINT                   = "/nidp/oauth/nam/mobiletoken";
    public static final String NAM_BEARER_TOKEN_CONTRACT_ID                   = "secure/name/password/uri";
    public static final String NAM_AUTHCARDS_METADATA_URL                      = "/nidp/mobileaccess/app/authcards";
    public static final String NAM_BSSO_USERDATA_METADATA_URL                  = "/nidp/basicsso/formfill/form/";
    public static final String NAM_GET_REVOCATION_URL                          = "/nidp/mobileaccess/app/getmyrevocationtargets";
    public static final String NAM_DELETE_REVOCATION_URL                       = "/nidp/mobileaccess/app/deletemyrevocationtargets?revocationTargetId=";

    public Account(android.accounts.Account account) {
        super();
        this.account = account;
    }

    /**
     * Leaves account null; setAccount must be called before any URL getter.
     */
    public Account() {
        super();
    }

    public android.accounts.Account getAccount() {
        return account;
    }

    public void setAccount(android.accounts.Account account) {
        this.account = account;
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public ErrorCondition getError() {
        return error;
    }

    public void setError(ErrorCondition error) {
        this.error = error;
    }

    public AuthCards getCards() {
        if (cards == null) cards = new AuthCards();
        return cards;
    }

    public void setCards(AuthCards cards) {
        this.cards = cards;
    }
    
    

    public boolean isNam() {
        return nam;
    }

    public void setNam(boolean nam) {
        this.nam = nam;
    }

    /**
     * The account name is taken as the host with no path or port added, so a name that already
     * holds a scheme or a trailing slash ends up inside the result as is.
     */
    public String getBaseUrl() {
        return "https://" + account.name;
    }

    /**
     * getTestNAMUrl and getTestXAccessUrl ignore the nam flag and always build their own server's
     * URL, so either can be requested whatever nam holds.
     */
    public String getTestNAMUrl() {
        return getBaseUrl() + NAM_OAUTH2_CONFIG_URL;
    }

    public String getTestXAccessUrl() {
        return getBaseUrl() + XACCESS_ACCOUNT_METADATA_URL;
    }

    /**
     * Generate the Account Metadata URL
     *  This will call the endpoints configuration
     * @return
     */
    public String getAccountMetadataUrl() {
        // Unlike the grant, token and form-fill getters, this one never consults the Application's
        // name values.
        if (isNam()) {
            return getBaseUrl() + NAM_ACCOUNT_METADATA_URL;
        } else {
            return getBaseUrl() + XACCESS_ACCOUNT_METADATA_URL;
        }
    }
    
    /** 
     * Get the Grant EndPoint
     */
    public String getAccountGrantEndPoint() {
        // A server-supplied genericGrantEndPoint wins and is returned exactly as stored, without
        // getBaseUrl() in front; only when there is no Application or no such key does nam pick a
        // built URL.
        if ((getApplication() != null) && (getApplication().getNameValues().containsKey(Application.GENERIC_GRANT_END_POINT))) {
            return getApplication().getNameValues().get(Application.GENERIC_GRANT_END_POINT);
        }
        if (isNam()) {
            return getBaseUrl() + NAM_ACCOUNT_GRANT_END_POINT;
        } else {
            return getBaseUrl() + XACCESS_ACCOUNT_GRANT_END_POINT;
        }
    }
    
    /**
     * Same override-then-nam order as the grant getter, keyed on authCodeResolveEndPoint; with nam
     * true the result ends in the same path as getAccountRefreshEndPoint().
     */
    public String getAccountAuthCodeResolveEndPoint() {
        if ((getApplication() != null) && (getApplication().getNameValues().containsKey(Application.AUTH_CODE_RESOLVE_END_POINT))) {
            return getApplication().getNameValues().get(Application.AUTH_CODE_RESOLVE_END_POINT);
        }
        if (isNam()) {
            return getBaseUrl() + NAM_ACCOUNT_AUTH_CODE_RESOLVE_END_POINT;
        } else {
            return getBaseUrl() + XACCESS_ACCOUNT_AUTH_CODE_RESOLVE_END_POINT;
        }
    }
    /**
     * A server-supplied BearerTokenContractID is returned as is. Without one, this falls back to
     * the *_BEARER_TOKEN_CONTRACT_ID constants.
     */
    public String getBearerTokenContractID() {
        if ((getApplication() != null) && (getApplication().getNameValues().containsKey(Application.BEARER_TOKEN_CONTRACT_ID))) {
            return getApplication().getNameValues().get(Application.BEARER_TOKEN_CONTRACT_ID);
        }
        if (isNam()) {
            return NAM_BEARER_TOKEN_CONTRACT_ID;
        } else {
            return XACCESS_BEARER_TOKEN_CONTRACT_ID;
        }
    }

    /**
     * Keyed on refreshEndPoint; the override is again returned without the host prefix.
     */
    public String getAccountRefreshEndPoint() {
        if ((getApplication() != null) && (getApplication().getNameValues().containsKey(Application.REFRESH_END_POINT))) {
            return getApplication().getNameValues().get(Application.REFRESH_END_POINT);
        }
        if (isNam()) {
            return getBaseUrl() + NAM_ACCOUNT_REFRESH_END_POINT;
        } else {
            return getBaseUrl() + XACCESS_ACCOUNT_REFRESH_RESOLVE_END_POINT;
        }
    }

    /**
     * userAgentTypes is appended as given, without URL encoding, and there is no Application
     * override; a null argument becomes the text null in the query.
     */
    public String getAuthCardsMetadataUrl(String userAgentTypes) {
        if (isNam()) {
            return getBaseUrl() + NAM_AUTHCARDS_METADATA_URL + "?userAgentTypes=" + userAgentTypes;
        } else {
            return getBaseUrl() + XACCESS_AUTHCARDS_METADATA_URL + "?userAgentTypes=" + userAgentTypes;
        }
    }

    public String getBSSOMetadataUrl() {
        // The basicSSOMetadataEndPoint override is returned as stored, with no host prefix.
        if ((getApplication() != null) && (getApplication().getNameValues().containsKey(Application.BSSO_METADATA))) {
            return getApplication().getNameValues().get(Application.BSSO_METADATA);
        }
        if (isNam()) {
            return getBaseUrl() + NAM_BSSO_METADATA_URL;
        } else {
            return getBaseUrl() + XACCESS_BSSO_METADATA_URL;
        }
    }

    /**
     * When the server supplies basicSSOUserDataMetadataEndPoint, formId is appended to that value.
     */
    public String getBSSOUserDataMetadataUrl(String formId) {
        // formId is appended without encoding in all three branches.
        if ((getApplication() != null) && (getApplication().getNameValues().containsKey(Application.BSSO_USERDATA_METADATA))) {
            return getApplication().getNameValues().get(Application.BSSO_USERDATA_METADATA) + formId;
        }
        if (isNam()) {
            return getBaseUrl() + NAM_BSSO_USERDATA_METADATA_URL + formId;
        } else {
            return getBaseUrl() + XACCESS_BSSO_USERDATA_METADATA_URL + formId;
        }
    }

    /**
     * Gets the revocation url
     * @return
     */
    public String getRevocationUrl() {
        // No override is consulted; the path comes only from nam.
        if (isNam()) {
            return getBaseUrl() + NAM_GET_REVOCATION_URL;
        } else {
            return getBaseUrl() + XACCESS_GET_REVOCATION_URL;
        }
    }

    /**
     * Gets the revocation url for delete
     * @param revocationTargetId
     * @return
     */
    public String getDeleteRevocationUrl(String revocationTargetId) {
        // revocationTargetId is appended unencoded; on the XACCESS_* side it follows a query that
        // already names the auth source, so the result carries two parameters.
        if (isNam()) {
            return getBaseUrl() + NAM_DELETE_REVOCATION_URL + revocationTargetId;
        } else {
            return getBaseUrl() + XACCESS_DELETE_REVOCATION_URL + revocationTargetId;
        }
    }

    /**
     * Static, so handlers are shared across all Account instances; notifyChange() reaches every
     * handler added and not yet removed.
     */
    private static List<ChangeHandler> changeHandlers = new ArrayList<ChangeHandler>();

    /**
     * Add a change handler
     * @param handler
     */
    public static void addChangeHandler(ChangeHandler handler) {
        changeHandlers.add(handler);
    }

    /**
     * Removal uses equals on the handler and takes out only the first matching entry, so a handler
     * added twice stays registered once.
     */
    public static void removeChangeHandler(ChangeHandler handler) {
        changeHandlers.remove(handler);
    }

    /**
     * notify Change
     */
    public static void notifyChange() {
        // Handlers run in the order they were added, on the calling thread, and a handler that
        // throws stops the rest from running.
        for (ChangeHandler handler : changeHandlers) {
            handler.onChange();
        }
    }
    /**
     * An Account whose Android account is unset hashes like one with a null name and type.
     */
    @Override
    public int hashCode() {
        // Matches equals: nam, cards and error take no part, so two accounts that differ only in
        // those hash and compare alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((account == null || account.name == null) ? 0 : account.name.hashCode());
        result = prime * result + ((account == null || account.type == null) ? 0 : account.type.hashCode());
        result = prime * result + ((application == null) ? 0 : application.hashCode());
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        // Android accounts are compared on name and type directly rather than through their own
        // equals, then the Applications are compared by their name-value maps.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Account other = (Account)obj;
        if (account == null) {
            if (other.account != null)
                return false;
        } else {
            if (other.account == null)
                return false;
            if (!account.name.equals(other.account.name))
                return false;
            if (!account.type.equals(other.account.type))
                return false;
        }
        if (application == null) {
            if (other.application != null)
                return false;
        } else if (!application.equals(other.application))
            return false;
        return true;
    }

}
