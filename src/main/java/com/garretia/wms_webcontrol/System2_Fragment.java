/*
 * Shows the system screen: the WebControl IP address in a locked field, the app version, a bundled
 * data privacy page, and a connection notice that stays hidden until the TCP client service
 * reports trouble. onCreateView inflates the layout into fragmentView, fills and hides the notice
 * texts, and builds the broadcast receiver. onResume then registers that receiver for the
 * connection-failed and response-missed actions and asks the bound service to validate its socket
 * and send buffer, and onPause unregisters the receiver. Both receiver handlers write into
 * fragmentView, so they depend on onCreateView having run first.
 */
package com.garretia.wms_webcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

/*--------------------------------------------------------------------------------------------------------------------*\
|Beschreibung:          Fragment fuer die Systemansicht                                                                |
|                                                                                                                      |
\*--------------------------------------------------------------------------------------------------------------------*/

public class System2_Fragment extends Fragment
{
	/**
	 * Kept after onCreateView so the receiver handlers can look up the notice views later.
	 */
	private View fragmentView = null;
	/**
	 * Built in onCreateView, then registered in onResume and unregistered in onPause, which the
	 * fragment lifecycle calls after the view is created.
	 */
	private BroadcastReceiver tcpClientBroadcastReceiver = null;

	public System2_Fragment()
	{
		//not required
	}

	/*--------------------------------------------------------------------------------------------------------------------*\
	|                                                  Create										                       |
	\*--------------------------------------------------------------------------------------------------------------------*/

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		//Referenz auf View ist erforderlich fuer findViewById()
		fragmentView = inflater.inflate(R.layout.system2, container, false);

		//Lokalisierung des Layouts initialisieren und View Elemente darstellen
		initSystemLocalizationStrings(fragmentView);
		// Runs after the localization step. That step sets the notice texts and this one hides
		// them, so the default text is already in place when a handler later shows the views.
		initSystemScreenLayout(fragmentView);

		//Receiver fuer das Verbindungsstatussignal des TCPClienten einbinden
		useTCPClientBroadcastReceiver();

		//fragmentView bzw R.layout.system2 wird gefuellt
		return fragmentView;
	}

	/*--------------------------------------------------------------------------------------------------------------------*\
	|                                            Lokalisierung                                                             |
	\*--------------------------------------------------------------------------------------------------------------------*/

	//initialisiert Werte fuer das gegebene View Objekt
	private void initSystemLocalizationStrings(View pView)
	{
		//Standardmeldung setzen
		TextView verbindungsprobleme = pView.findViewById(R.id.tvIPnfoSystem2);
		// Default notice text. handleTCPClientActionResponseMissed swaps in another text, and
		// handleTCPClientActionConnectionFailed writes this one back.
		verbindungsprobleme.setText(getResources().getString(R.string.verbindungsprobleme_webcontrol));

		//Desweiteren die anderen Ansichten ...
		verbindungsprobleme = pView.findViewById(R.id.tvMoreInfoSystem2);
		verbindungsprobleme.setText(getResources().getString(R.string.siehe_bedienungsanleitung));
	}

	//initialisiert Werte fuer das gegebene View Objekt
	private void initSystemScreenLayout(View pView)
	{
		//IP-Feld nicht veraenderbar
		pView.findViewById(R.id.txtIPAddressSystem2).setEnabled(false);

		//Initial Interessiert uns dieser Bereich noch nicht --> unsichtbar, bis anderes notwendig ist
		pView.findViewById(R.id.tvMoreInfoSystem2).setVisibility(View.INVISIBLE);
		pView.findViewById(R.id.tvIPnfoSystem2).setVisibility(View.INVISIBLE);

		//IP-Adresse des WebControl anzeigen
		TabBarController_FragmentActivity TabBarControll = (TabBarController_FragmentActivity)getActivity();
		// getActivity returns null when the fragment is detached, and then the IP field keeps its
		// layout text. The cast throws ClassCastException if the host is not a
		// TabBarController_FragmentActivity.
		if (TabBarControll != null)
		{
			((EditText) pView.findViewById(R.id.txtIPAddressSystem2)).setText(TabBarControll.s_webcontrolIPAddress);
		}

		//Versionsanzeige
		PackageInfo info = null;
		// A NameNotFoundException is swallowed, which leaves info null so the version label keeps
		// its layout text.
		try
		{
			info = getPackageInfo();
		}
		catch (PackageManager.NameNotFoundException e)
		{
			//not required
		}
		if (info != null)
		{
			String versionName = info.versionName;
			TextView app_version_name = pView.findViewById(R.id.tvAppversionSystem2);
			// Builds the label from the localized app word, a colon and a space, then the package
			// versionName.
			app_version_name.setText(getResources().getString(R.string.app).concat(": ").concat(versionName));
		}

		//Webview
		initWebViewDataPrivacy(pView);

	}

	private void initWebViewDataPrivacy(View pView)
	{
		WebView webView = pView.findViewById(R.id.webViewDataPrivacy);

		//Disable java-script, enable zoom-in-out ability
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(false);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setAllowFileAccess(true);
		webSettings.setAllowContentAccess(true);
		// Overview mode and wide viewport are both off, so the page is laid out at the device
		// width instead of zoomed out.
		webSettings.setLoadWithOverviewMode(false);
		webSettings.setUseWideViewPort(false);


		//use correct language (default german and english)
		switch (Locale.getDefault().getLanguage())
		{
			// Only the language part of the default locale decides, so de-AT or de-CH also get the
			// German page; every other language falls back to English.
			case "de":
				webView.loadUrl("file:///android_asset/data-privacy-statement/de.html");
				break;

			case "en":
				webView.loadUrl("file:///android_asset/data-privacy-statement/en.html");
				break;

			default:
				webView.loadUrl("file:///android_asset/data-privacy-statement/en.html");
		}
	}

	private PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException
	{
		PackageInfo info;
		// requireActivity throws IllegalStateException when the fragment is not attached, and that
		// exception is not caught by the caller's NameNotFoundException handler.
		Context context = requireActivity().getApplicationContext();
		// From API 33 (TIRAMISU) the PackageInfoFlags overload is used, because the int-flags
		// overload is deprecated there. Flag 0 requests no extra package details on either path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			info = context.getPackageManager().getPackageInfo(context.getPackageName(),
				PackageManager.PackageInfoFlags.of(0));
		}
		else
		{
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		}
		return info;
	}

	/*--------------------------------------------------------------------------------------------------------------------*\
	|                                            Events                                                                    |
	\*--------------------------------------------------------------------------------------------------------------------*/

	//registers broadcast receivers:
	@Override
	public void onResume()
	{
		super.onResume();

		IntentFilter intentFilterTCPClientStatusChange = new IntentFilter();

		// Only these two actions reach the receiver; other broadcasts are not delivered to it.
		intentFilterTCPClientStatusChange.addAction(TCPClient_Service.ACTION_CONNECTION_FAILED);
		intentFilterTCPClientStatusChange.addAction(TCPClient_Service.ACTION_RESPONSE_MISSED);

		//TabbarController hat referenz auf tcpClienten
		//Registering Broadcast Receiver: filter actions...
		TabBarController_FragmentActivity TabBarControll = (TabBarController_FragmentActivity)getActivity();
		// Without a host activity the method returns before registering the receiver or validating
		// the connection.
		if (TabBarControll == null)
		{
			return;
		}
		TabBarControll.registerReceiver(tcpClientBroadcastReceiver, intentFilterTCPClientStatusChange);

		// The service may not be bound yet. When it is, it is asked to check its socket and then
		// its send buffer after the receiver is registered, so broadcasts that follow from those
		// checks can already be received.
		if (TabBarControll.boundedTCPClientService != null)
		{
			TabBarControll.boundedTCPClientService.validateSocketConnection();
			TabBarControll.boundedTCPClientService.validateSendBuffer();
		}
	}

	//unregisters broadcast receivers:
	@Override
	public void onPause()
	{
		FragmentActivity mActivity = getActivity();

		if (mActivity != null)
		{
			// Unregisters before super.onPause, mirroring the registration done after
			// super.onResume.
			mActivity.unregisterReceiver(tcpClientBroadcastReceiver);
		}

		super.onPause();
	}

	//----------------------------------------------------------------

	private void useTCPClientBroadcastReceiver()
	{
		tcpClientBroadcastReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Actions other than the two filtered ones fall through both branches and are
				// ignored.
				String action = intent.getAction();

				if (action.equals(TCPClient_Service.ACTION_CONNECTION_FAILED))
				{
					handleTCPClientActionConnectionFailed();
				}
				else if (action.equals(TCPClient_Service.ACTION_RESPONSE_MISSED))
				{
					handleTCPClientActionResponseMissed();
				}
			}
		};
	}


	/**
	 * Writes the default connection-problem text back, because a missed response may have replaced
	 * it, then shows both notice views. Nothing in this file hides them again while this view
	 * lives.
	 */
	private void handleTCPClientActionConnectionFailed()
	{
		//Notification am Bildschirm zeigen :

		//Text
		TextView verbindungsprobleme = fragmentView.findViewById(R.id.tvIPnfoSystem2);
		verbindungsprobleme.setText(getResources().getString(R.string.verbindungsprobleme_webcontrol));

		//Ansichten einblenden
		fragmentView.findViewById(R.id.tvIPnfoSystem2).setVisibility(View.VISIBLE);
		fragmentView.findViewById(R.id.tvMoreInfoSystem2).setVisibility(View.VISIBLE);
	}

	private void handleTCPClientActionResponseMissed()
	{
		//Notification am Bildschirm zeigen :

		//Text
		TextView verbindungsprobleme = fragmentView.findViewById(R.id.tvIPnfoSystem2);
		// Puts a general problem text in the same view, and the extra-info line is shown as well.
		verbindungsprobleme.setText(getResources().getString(R.string.es_ist_ein_problem_aufgetreten));

		//Ansichten einblenden
		fragmentView.findViewById(R.id.tvIPnfoSystem2).setVisibility(View.VISIBLE);
		fragmentView.findViewById(R.id.tvMoreInfoSystem2).setVisibility(View.VISIBLE);
	}
}
