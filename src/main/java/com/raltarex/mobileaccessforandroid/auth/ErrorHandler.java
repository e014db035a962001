/*
 * Turns an ErrorCondition into text for the user and a remedy. The error string is used when
 * present; otherwise the exception's message is used, and OAuth token error responses are sorted
 * by error code, description and sub_error into a remedy and a string resource. getDisplayId and
 * getRemedy reflect that sorting only after getDisplayText has run.
 */
package com.raltarex.mobileaccessforandroid.auth;

import android.content.Context;

import com.google.api.client.auth.oauth2.TokenErrorResponse;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.raltarex.mobileaccessforandroid.R;
import com.raltarex.mobileaccessforandroid.model.ErrorCondition;

public class ErrorHandler {
    private ErrorCondition ec;
    private ErrorCondition.REMEDY rem;
    /**
     * -1 means that no string resource has been chosen, so getDisplayText keeps the raw text.
     */
    private int errorResourceId;

    public ErrorHandler(ErrorCondition ec) {
        this.ec = ec;
        this.rem = ec.getRemedy();
        this.errorResourceId = -1;
    }

    public int getDisplayId() {
        return errorResourceId;
    }

    public ErrorCondition.REMEDY getRemedy() {
        return rem;
    }

    /**
     * Returns the text between the first opening tag and the first closing tag. For example,
     * getTagged("h1", "<h1>Bad</h1>") starts at index 4, skipping "<h1>", and gives "Bad". Tags
     * with attributes or a different case are not found.
     */
    private String getTagged(String tag, String source) {
        Integer taginit = source.indexOf("<"+tag+">");
        Integer tagterm = source.indexOf("</"+tag+">");
        if (taginit==-1 || tagterm ==-1 || taginit>= tagterm) return null;
        return source.substring(taginit + tag.length() + 2, tagterm);
    }


    /**
     * Only strings containing "<html>" are reduced. The h1 text is preferred, then the title, then
     * the first line if that line does not itself contain "<html>"; otherwise the input is
     * returned unchanged.
     */
    private String findErrorInHtml(String source) {
        if (source != null && source.contains("<html>")) {
            String potential = getTagged("h1", source);
            if (potential == null) {
                potential = getTagged("title", source);
            }

            if (potential == null) {
                Integer end = source.indexOf("\n");
                potential = end == -1 ? source : source.substring(0, end);
                if (potential.contains("<html>")) {
                    potential = null;
                }
            }

            if (potential != null) {
                source = potential;
            }
        }
        return source;
    }

    public String getDisplayText(Context ctx) {
        String display = ec.getError();
        Exception ex = ec.getException();
        // Exception details are read only when the condition has no error string of its own.
        if (ec.getError() == null && ex != null) {
            display = ex.getLocalizedMessage();
            if (ex instanceof TokenResponseException) {
                TokenResponseException tre = (TokenResponseException) ex;
                if (tre.getContent() != null) {
                    TokenErrorResponse errorResponse = tre.getDetails();
                    if (errorResponse != null) {
                        // The description can be null, in which case display stays null unless a
                        // resource is chosen below.
                        display = errorResponse.getErrorDescription();
                        String err = errorResponse.getError();
                        // error_description is optional
                        String subErr = errorResponse.getErrorDescription() == null ? "" : errorResponse.getErrorDescription();
                        String subErrOwnerCode = null;
                        // sub_error is not a standard field, so it is read from the response's
                        // unknown keys.
                        if (errorResponse.getUnknownKeys() != null && errorResponse.getUnknownKeys().containsKey("sub_error")) {
                            subErrOwnerCode = (String) errorResponse.getUnknownKeys().get("sub_error");
                        }

                        // now just detect and categorize the errors
                        if ("access_denied".equals(err) && rem == ErrorCondition.REMEDY.UNKNOWN &&
                            subErr.contains("revocation list did not contain an entry")) {
                            rem = ErrorCondition.REMEDY.REREGISTER;
                            errorResourceId = R.string.err_device_removed;
                        }
                        // These checks do not stop at the first match, so a later one overwrites
                        // an earlier one: invalid_grant with a description containing both
                        // "expired" and "revoked" ends at err_device_removed.
                        if ("invalid_client".equals(err)) {
                            rem = ErrorCondition.REMEDY.REREGISTER;
                            errorResourceId = R.string.err_appliance_disabled;
                        }
                        if ("invalid_grant".equals(err) && subErr.contains("expired")) {
                            rem = ErrorCondition.REMEDY.REREGISTER;
                            errorResourceId = R.string.err_ttl_expired;

                        }
                        if ("invalid_grant".equals(err) && subErr.contains("Unable to retrieve principal")) {
                            rem = ErrorCondition.REMEDY.REREGISTER;
                            errorResourceId = R.string.err_user_removed;
                        }
                        if ("invalid_grant".equals(err) && subErr.contains("revoked")) {
                            rem = ErrorCondition.REMEDY.REREGISTER;
                            errorResourceId = R.string.err_device_removed;
                        }


                        // Runs only if the remedy is still UNKNOWN. A null sub_error satisfies
                        // every clause for its error code, so invalid_request with no sub_error
                        // gives REREGISTER and err_generic_token_problem.
                        if (rem == ErrorCondition.REMEDY.UNKNOWN &&
                            ("invalid_grant".equals(err) && (subErrOwnerCode == null || "nogranttype".equals(subErrOwnerCode)) ||
                            "invalid_grant".equals(err) && (subErrOwnerCode == null || "wrongclient".equals(subErrOwnerCode)) ||
                            "invalid_grant".equals(err) && (subErrOwnerCode == null || "exptoken".equals(subErrOwnerCode)) ||
                            "invalid_grant".equals(err) && (subErrOwnerCode == null || "noprincipal".equals(subErrOwnerCode)) ||
                            "invalid_grant".equals(err) && (subErrOwnerCode == null || "invtoken".equals(subErrOwnerCode)) ||
                            "invalid_request".equals(err) && (subErrOwnerCode == null || "notoken".equals(subErrOwnerCode)) ||
                            "invalid_request".equals(err) && (subErrOwnerCode == null || "invtoken".equals(subErrOwnerCode)) ||
                            "invalid_request".equals(err) && (subErrOwnerCode == null || "noauthsrc".equals(subErrOwnerCode)) ||
                            "invalid_request".equals(err) && (subErrOwnerCode == null || "exception".equals(subErrOwnerCode)) ||
                            "access_denied".equals(err) && (subErrOwnerCode == null || "revtoken".equals(subErrOwnerCode)))) {
                            rem = ErrorCondition.REMEDY.REREGISTER;
                            errorResourceId = R.string.err_generic_token_problem;

                        }
                    }
                }
            }
            // HTML reduction applies only to text taken from the exception.
            display = findErrorInHtml(display);
        }

        // A chosen resource replaces any text; with a null Context the raw text is returned.
        if (errorResourceId != -1 && ctx != null ) display = ctx.getResources().getText(errorResourceId).toString();

        return  display;
    }

}
