/*
 * Shows a web page in a title-less dialog and watches each page change for a callback URL, which
 * subclasses set through the protected constructor; the public constructor uses the Twitter OAuth
 * callback. When the callback is reached, the WebViewClient closes the dialog, copies the
 * callback's query into a Bundle and picks one listener method.
 */
package com.zenlavia.managers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web page until it goes to the app's callback, then closes and hands the callback's query
 * parameters to the listener: "error" goes to onError, "denied" to onCancel, anything else to
 * onComplete. Closing the dialog by hand cancels.
 */
public class TwitterDialog extends Dialog
{
	public interface DialogListener
	{
		public void onComplete(Bundle values);

		public void onError(String value);

		public void onCancel();
	}

	private final String url;
	private final String callback;
	private final DialogListener listener;

	public TwitterDialog(Context context, String url, DialogListener listener)
	{
		this(context, url, "t4joauth://main", listener);
	}

	protected TwitterDialog(Context context, String url, String callback, final DialogListener listener)
	{
		super(context, android.R.style.Theme_Dialog);
		this.url = url;
		this.callback = callback;
		this.listener = listener;
		setOnCancelListener(new OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				listener.onCancel();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before any content is added, which is why setContentView
		// comes last.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		WebView webView = new WebView(getContext());
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if (!url.startsWith(callback))
				{
					// Pages other than the callback load in the WebView as usual.
					return false;
				}
				// dismiss, unlike cancel, does not run the cancel listener, so only the one
				// listener method chosen below is called.
				dismiss();

				Uri uri = Uri.parse(url);
				Bundle values = new Bundle();
				for (String name : uri.getQueryParameterNames())
				{
					// If a name appears more than once in the query, only its first value is kept,
					// because getQueryParameter returns the first.
					values.putString(name, uri.getQueryParameter(name));
				}
				if (values.containsKey("error"))
				{
					listener.onError(values.getString("error"));
				}
				else if (values.containsKey("denied"))
				{
					listener.onCancel();
				}
				else
				{
					listener.onComplete(values);
				}
				// Returning true keeps the WebView from trying to load the callback URL itself.
				return true;
			}
		});
		webView.loadUrl(url);
		setContentView(webView);
	}
}
