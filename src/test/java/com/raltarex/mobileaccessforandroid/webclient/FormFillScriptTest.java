package com.raltarex.mobileaccessforandroid.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import java.nio.file.Files;
import java.nio.file.Paths;

/** mBSSO.js on a small page model: which form it picks, what it fills, and its answers. */
public class FormFillScriptTest {

    /** A document with a search form and a login form, as the script sees them. */
    private static final String PAGE = "function Form(attrs, names) {"
            + "  this.attrs = attrs; this.submitted = false; var inputs = {};"
            + "  for (var i = 0; i < names.length; i++) { inputs[names[i]] = {value: ''}; }"
            + "  this.inputs = inputs;"
            + "  this.elements = {namedItem: function (n) { return inputs.hasOwnProperty(n) ? inputs[n] : null; }};"
            + "}"
            + "Form.prototype.getAttribute = function (a) { return this.attrs.hasOwnProperty(a) ? this.attrs[a] : null; };"
            + "Form.prototype.submit = function () { this.submitted = true; };"
            + "var search = new Form({name: 'search', action: '/find'}, ['q']);"
            + "var login = new Form({name: 'loginForm', id: 'login', action: '/session'}, ['username', 'password']);"
            + "var document = {forms: [search, login]};";

    private Context cx;
    private Scriptable scope;

    @Before
    public void setUp() throws Exception {
        cx = Context.enter();
        scope = cx.initStandardObjects();
        cx.evaluateString(scope, PAGE, "page", 1, null);
        cx.evaluateString(scope, new String(Files.readAllBytes(Paths.get("src/main/assets/mBSSO.js")), "UTF-8"),
                "mBSSO.js", 1, null);
    }

    private String eval(String js) {
        return Context.toString(cx.evaluateString(scope, js, "test", 1, null));
    }

    /** The script's answer, which must be a number. */
    private int answer(String call) {
        Object result = cx.evaluateString(scope, call, "test", 1, null);
        assertTrue("not a number: " + result, result instanceof Number);
        return ((Number) result).intValue();
    }

    @Test
    public void fillsAndSubmitsTheNamedForm() {
        assertEquals(2, answer("loginWithFormData('{\"name\":\"loginForm\",\"id\":\"\",\"action\":\"\"}',"
                + "'{\"username\":\"alice\",\"password\":\"pw\",\"otp\":\"1\"}')"));
        assertEquals("alice/pw/true/false", eval("login.inputs.username.value + '/' + login.inputs.password.value"
                + " + '/' + login.submitted + '/' + search.submitted"));
    }

    @Test
    public void findsTheFormByIdOrAction() {
        assertEquals(1, answer("loginWithFormData('{\"name\":\"\",\"id\":\"login\"}', '{\"username\":\"bob\"}')"));
        assertEquals(1, answer("loginWithFormData('{\"action\":\"/find\"}', '{\"q\":\"x\"}')"));
        assertEquals("bob/x/true", eval("login.inputs.username.value + '/' + search.inputs.q.value + '/' + search.submitted"));
    }

    @Test
    public void noMatchingFormAnswersMinusOne() {
        assertEquals(-1, answer("loginWithFormData('{\"name\":\"other\",\"id\":\"none\",\"action\":\"/x\"}', '{\"username\":\"c\"}')"));
        assertEquals("false/", eval("login.submitted + '/' + login.inputs.username.value"));
    }
}
