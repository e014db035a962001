/*
 * Dialog click listener that lets a WebView load halted by an SSL certificate error continue,
 * calling proceed on the stored handler for any button it is attached to.
 */
package com.raltarex.mobileaccessforandroid.auth;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

class SslProceedClickListener implements DialogInterface.OnClickListener
{
	final MAAccountActivity.MAWebViewRegisterClient client;
	final SslErrorHandler handler;

	SslProceedClickListener(MAAccountActivity.MAWebViewRegisterClient client, SslErrorHandler handler)
	{
		this.client = client;
		this.handler = handler;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		handler.proceed();
	}
}
