/*
 * Follows registration from MainActivity's addAccount request, through MAAccountActivity's form
 * and grant page, to the tokens in AccountManager. startRegistration takes AccountManager's part
 * and builds the form from the authenticator's intent. submit types a server name and presses
 * register. grantTitle fetches the grant page the WebView was told to load, whose title carries
 * the authorization code after code=. pageFinished replays the WebViewClient's onPageFinished with
 * that title. The tests cover an invalid name, a successful exchange, an already redeemed code
 * that returns to the form, and the error text for token errors lacking a description or message.
 */
package com.raltarex.mobileaccessforandroid.auth;

import static com.raltarex.mobileaccessforandroid.TestSupport.context;
import static com.raltarex.mobileaccessforandroid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.raltarex.mobileaccessforandroid.MainActivity;
import com.raltarex.mobileaccessforandroid.R;
import com.raltarex.mobileaccessforandroid.TestSupport;
import com.raltarex.mobileaccessforandroid.model.ErrorCondition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** Registering an account, from MainActivity's request to the stored tokens. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.acceptEula();
    }

    /** What AccountManager does with MainActivity's addAccount: asks the authenticator, starts its intent. */
    static MAAccountActivity startRegistration() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The options that MainActivity handed to AccountManager are passed on unchanged to the
        // authenticator.
        Bundle options = shadowOf(AccountManager.get(context())).getNextAddAccountOptions();
        Bundle answer = new MAAuthenticator(context()).addAccount(null, MAAccountActivity.accountType,
                MAAccountActivity.KEY_ACCESS_TOKEN, null, options);
        // The KEY_INTENT intent is the one the system would start, and setup() brings the form to
        // the resumed state.
        return Robolectric.buildActivity(MAAccountActivity.class, (Intent) answer.getParcelable(AccountManager.KEY_INTENT))
                .setup().get();
    }

    static void submit(MAAccountActivity activity, String name) {
        ((EditText) activity.findViewById(R.id.providerAddress)).setText(name);
        activity.findViewById(R.id.registerNewAcctButton).performClick();
    }

    /** The title of the grant page that the WebView was asked to load, fetched as it would. */
    static String grantTitle(MAAccountActivity activity) throws Exception {
        WebView shown = activity.findViewById(R.id.webView1);
        // The grant URL is loaded after submit returns, so the test polls until the shadow records
        // it.
        waitFor("grant page", () -> shadowOf(shown).getLastLoadedUrl() != null);
        String page = TestSupport.fetch(shadowOf(shown).getLastLoadedUrl());
        // The title lies between the tags; adding 7, the length of "<title>", skips the opening
        // tag. For "<title>abc</title>" at index 0, the start is 7 and the end 10, giving "abc".
        return page.substring(page.indexOf("<title>") + 7, page.indexOf("</title>"));
    }

    /** The client's onPageFinished for the loaded grant page, with a WebView whose title is the page's. */
    static void pageFinished(MAAccountActivity activity, final String title) {
        WebView shown = activity.findViewById(R.id.webView1);
        // The client is handed this WebView, whose getTitle answers the fetched title. The client
        // therefore reads the title that the real grant page has.
        WebView loaded = new WebView(activity) {
            @Override
            public String getTitle() {
                return title;
            }
        };
        // The URL passed is the one the shown WebView was asked to load, so the client treats the
        // call as the grant page finishing.
        shadowOf(shown).getWebViewClient().onPageFinished(loaded, shadowOf(shown).getLastLoadedUrl());
    }

    @Test
    public void invalidNameShowsMessage() {
        MAAccountActivity activity = startRegistration();
        // localhost:port has a port that is not a number, and the form must reject it with the
        // invalid-DNS message.
        submit(activity, "localhost:port");
        TextView error = activity.findViewById(R.id.errorMessageTextView);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.ma_register_message_invalid_dns), error.getText().toString());
    }

    @Test
    public void registerStoresTokensAndTellsMainActivity() throws Exception {
        String server = TestSupport.serverName();
        final MAAccountActivity activity = startRegistration();
        submit(activity, server);
        String title = grantTitle(activity);
        WebView webView = activity.findViewById(R.id.webView1);
        // The WebView must have been sent to the test server's OAuth2 grant endpoint.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(TestSupport.serverUrl() + "/osp/a/t1/auth/oauth2/grant?"));

        pageFinished(activity, title);
        // The activity finishes only after the asynchronous code exchange, so finishing marks the
        // end of that work.
        waitFor("account added", activity::isFinishing);

        AccountManager am = AccountManager.get(context());
        Account account = new Account(server, MAAccountActivity.accountType);
        // Exactly one account of the app's type must now exist, named after the server and holding
        // both tokens.
        assertEquals(1, am.getAccountsByType(MAAccountActivity.accountType).length);
        assertNotNull(am.peekAuthToken(account, MAAccountActivity.KEY_REFRESH_TOKEN));
        assertNotNull(am.peekAuthToken(account, MAAccountActivity.KEY_ACCESS_TOKEN));
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.ACTION_CONFIGURATION_CHANGED, main.getAction());
        assertEquals(server, main.getStringExtra(MAAccountActivity.ARG_ACCOUNT_NAME));
        assertTrue(main.getBooleanExtra(MAAccountActivity.ARG_IS_ADDING_NEW_ACCOUNT, false));
    }

    @Test
    public void usedCodeReturnsToFormWithMessage() throws Exception {
        String server = TestSupport.serverName();
        MAAccountActivity activity = startRegistration();
        submit(activity, server);
        String title = grantTitle(activity);
        // the code is used once elsewhere, so the app's exchange fails
        usedCode(title.substring(title.indexOf("code=") + 5));
        pageFinished(activity, title);
        waitFor("answer", activity::isFinishing);

        // After a failed exchange the activity starts a fresh MAAccountActivity instead of
        // MainActivity.
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(MAAccountActivity.class.getName(), back.getComponent().getClassName());
        // The restarted form is built from that intent to check what the user would see: the
        // generic token error, the form visible, and no account stored.
        MAAccountActivity form = Robolectric.buildActivity(MAAccountActivity.class, back).setup().get();
        TextView error = form.findViewById(R.id.errorMessageTextView);
        assertEquals(form.getString(R.string.err_generic_token_problem), error.getText().toString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.registration_content).getVisibility());
        assertEquals(0, AccountManager.get(context()).getAccountsByType(MAAccountActivity.accountType).length);
    }

    @Test
    public void errorsWithoutDescriptionOrMessageAreHandled() throws Exception {
        // The mock transport answers 400 with a JSON body holding only the error field, so the
        // exception built from it has no error_description.
        MockHttpTransport transport = new MockHttpTransport.Builder().setLowLevelHttpResponse(new MockLowLevelHttpResponse()
                .setStatusCode(400).setContentType("application/json").setContent("{\"error\":\"invalid_grant\"}")).build();
        // setThrowExceptionOnExecuteError(false) returns the 400 response instead of throwing, so
        // TokenResponseException.from can parse its body.
        HttpResponse response = transport.createRequestFactory().buildGetRequest(new GenericUrl("https://localhost/token"))
                .setThrowExceptionOnExecuteError(false).execute();
        TokenResponseException noDescription = TokenResponseException.from(GsonFactory.getDefaultInstance(), response);
        // Without a description, ErrorHandler falls back to the generic token-problem text.
        assertEquals(context().getString(R.string.err_generic_token_problem),
                new ErrorHandler(new ErrorCondition(noDescription)).getDisplayText(context()));
        assertNull("no message, no text", new ErrorHandler(new ErrorCondition(new IOException())).getDisplayText(context()));
    }

    private static void usedCode(String code) throws Exception {
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(TestSupport.serverUrl()
                + "/osp/a/t1/auth/oauth2/authcoderesolve").openConnection();
        // setDoOutput(true) must precede getOutputStream. Writing the body then makes
        // HttpURLConnection send a POST with this form-encoded grant.
        post.setDoOutput(true);
        post.getOutputStream().write(("grant_type=authorization_code&code=" + code).getBytes("UTF-8"));
        assertEquals(200, post.getResponseCode());
    }
}
