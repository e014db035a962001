/*
 * Form-fill sign-on. MAWebViewClient injects this file into the login page and then calls
 * loginWithFormData(form, data): form is {"name", "id", "action"} of the login form, data the
 * user's values by input name. The matching form is filled in and submitted. Returns the number
 * of inputs filled, as a number; -1 when no form on the page matches.
 */
function loginWithFormData(form, data) {
    form = typeof form === 'string' ? JSON.parse(form) : form;
    data = typeof data === 'string' ? JSON.parse(data) : data;
    var target = findLoginForm(form);
    if (target === null) {
        return -1;
    }
    var filled = 0;
    for (var name in data) {
        if (Object.prototype.hasOwnProperty.call(data, name)) {
            var input = target.elements.namedItem(name);
            if (input) {
                input.value = data[name];
                filled++;
            }
        }
    }
    target.submit();
    return filled;
}

/* The first form whose name, id or action is the one given. */
function findLoginForm(form) {
    for (var i = 0; i < document.forms.length; i++) {
        var candidate = document.forms[i];
        if ((form.name && candidate.getAttribute('name') === form.name)
                || (form.id && candidate.getAttribute('id') === form.id)
                || (form.action && candidate.getAttribute('action') === form.action)) {
            return candidate;
        }
    }
    return null;
}
