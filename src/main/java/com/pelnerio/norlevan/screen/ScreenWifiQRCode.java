/*
 * Builds a Wi-Fi QR code for a chosen network and shows it, reusing QR image files already on
 * disk. The SSID label shows the connected network; a broadcast carrying a "connected" flag
 * updates it, as does a check in onCreate. Tapping the label lists SSIDs from the last scan in
 * WifiListDialog. The create button opens WifiPasswordDialog, whose password and the label's SSID
 * go into a URI that QrCodeUtils renders to a file. qrCache maps file names to paths, filled both
 * from the QR directory and from finished renders.
 */
package com.pelnerio.norlevan.screen;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.screen.ui.ScreenSize;

import app.notification.AppContext;
import app.util.AndroidUtils;
import app.util.NetworkUtils;
import app.util.QrCodeUtils;
import app.util.UiHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScreenWifiQRCode extends com.pelnerio.norlevan.screen.BaseScreen {
	BroadcastReceiver networkReceiver;
	WifiPasswordDialog passwordDialog;
	WifiListDialog networkListDialog;
	TextView ssidText;
	ImageView qrImageView;
	Button createButton;
	/**
	 * Set true when a listing starts and reset only when scan results were present.
	 */
	boolean scanning;
	private int qrSize;
	/**
	 * Maps a QR file name to its absolute path, using keys from getWifiQrFileName or from names on
	 * disk.
	 */
	Map qrCache = new HashMap();

	private void createQrCode(String ssid, String password) {
		Uri wifiUri = buildWifiUri(ssid, password, "");
		QrCodeUtils.QrCodeTask task = new QrCodeUtils.QrCodeTask();
		task.callback = new QrCodeUtils.QrResultCallback() {
			@Override
			public void onResult(String filePath) {
				// An empty path from the task is ignored, leaving any earlier image in place.
				if (TextUtils.isEmpty(filePath)) return;
				String key = QrCodeUtils.getWifiQrFileName(ssid);
				qrCache.put(key, filePath);
				QrCodeUtils.loadQrImage(ScreenWifiQRCode.this, qrImageView, filePath);
			}
		};
		task.execute(new Uri[]{wifiUri});
	}

	/**
	 * Returns null only when no connection info exists. The surrounding quotes are stripped, so
	 * "\"Home\"" becomes Home.
	 */
	private String getCurrentSsid() {
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info != null) {
			return info.getSSID().replace("\"", "");
		}
		return null;
	}

	private String getCachedQrPath(String ssid) {
		String fileName = QrCodeUtils.getWifiQrFileName(ssid);
		// A hit needs a cache key equal to getWifiQrFileName(ssid); loadCachedQrCodes keys by the
		// real file name.
		return (String) qrCache.get(fileName);
	}

	private void scanNetworks() {
		scanning = true;
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		// Reads the results of the last scan without starting a new one.
		List<ScanResult> scanResults = wifiManager.getScanResults();
		List ssidList = new ArrayList();
		if (scanResults != null && !scanResults.isEmpty()) {
			for (ScanResult result : scanResults) {
				// Hidden networks with empty SSIDs are skipped; duplicate SSIDs are kept.
				if (!TextUtils.isEmpty(result.SSID)) {
					ssidList.add(result.SSID);
				}
			}
			if (!ssidList.isEmpty()) {
				showNetworkList(ssidList);
			}
			scanning = false;
		} else {
			// With no results, it only turns Wi-Fi on, and no list is shown this time.
			if (!wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled(true);
			}
		}
	}

	private Uri buildWifiUri(String ssid, String password, String type) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("facepro");
		builder.authority("wifi");
		builder.appendQueryParameter("ssid", ssid);
		builder.appendQueryParameter("password", password);
		return builder.build();
	}

	private void loadCachedQrCodes(String ssid) {
		File[] qrFiles = listQrFiles();
		if (qrFiles.length > 0) {
			for (int i = 0; i < qrFiles.length; i++) {
				// Substring match, so ssid "Home" also matches a file for "Home2".
				if (qrFiles[i].getName().contains(ssid)) {
					Map cache = qrCache;
					String name = qrFiles[i].getName();
					File file = qrFiles[i];
					cache.put(name, file.getAbsolutePath());
				}
			}
		}
	}

	private void sizeQrImage() {
		if (qrImageView.getLayoutParams() != null) {
			ScreenSize screenSize = UiHelper.getScreenSize(AppContext.getAppContext());
			int width = screenSize.width;
			int height = screenSize.height;
			int size;
			// The side is two thirds of the shorter screen edge in integer math: 1080x1920 gives
			// 720.
			if (width < height) {
				size = width * 2 / 3;
			} else {
				size = height * 2 / 3;
			}
			qrImageView.getLayoutParams().height = size;
			qrImageView.getLayoutParams().width = size;
			qrSize = size;
		}
	}

	private void showNetworkList(List ssidList) {
		if (networkListDialog.isShowing()) {
			networkListDialog.dismiss();
		}
		networkListDialog.selectionListener = new SelectionListener() {
			@Override
			public void onSelected(String selectedSsid) {
				ssidText.setText(selectedSsid);
			}
		};
		// The list is shown before items are set because the dialog's adapter is created in its
		// onCreate, which first runs on show.
		networkListDialog.showList(ssidList);
	}

	private void showPasswordDialog() {
		WifiPasswordDialog dialog = passwordDialog;
		if (dialog == null) {
			// The dialog is created lazily with the current label text; later opens update its
			// title in place.
			passwordDialog = new WifiPasswordDialog(this, ssidText.getText().toString());
		} else {
			passwordDialog.titleView.setText(ssidText.getText().toString());
		}
		if (passwordDialog.isShowing()) {
			passwordDialog.dismiss();
		}
		passwordDialog.listener = new SelectionListener() {
			@Override
			public void onSelected(String password) {
				String ssid = ssidText.getText().toString();
				createQrCode(ssid, password);
			}
		};
		passwordDialog.show();
	}

	private void updateNetworkState(boolean connected) {
		if (connected) {
			String ssid = getCurrentSsid();
			if (TextUtils.isEmpty(ssid)) {
				// For an unknown SSID no cached QR lookup is made.
				ssid = getString(R.string.unknown);
			} else {
				loadCachedQrCodes(ssid);
				String filePath = getCachedQrPath(ssid);
				if (!TextUtils.isEmpty(filePath)) {
					QrCodeUtils.loadQrImage(this, qrImageView, filePath);
				}
			}
			ssidText.setText(ssid);
			Drawable arrow = getResources().getDrawable(R.drawable.arrow_black);
			ssidText.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);
			ssidText.setVisibility(View.VISIBLE);
			createButton.setVisibility(View.VISIBLE);
			ssidText.setClickable(true);
		} else {
			ssidText.setCompoundDrawables(null, null, null, null);
			ssidText.setText(R.string.no_connection);
			// INVISIBLE keeps the button's layout space while hiding it.
			createButton.setVisibility(View.INVISIBLE);
			ssidText.setClickable(false);
			Dialog pw = passwordDialog;
			if (pw != null && pw.isShowing()) {
				passwordDialog.dismiss();
			}
		}
	}

	public File[] listQrFiles() {
		File[] files = AppContext.getQrCodeDir().listFiles(new FileFilter() {
			@Override
			public boolean accept(File candidate) {
				// Keeps plain files whose names contain "_qrcode"; listFiles returns null when the
				// directory cannot be read, which becomes an empty array.
				boolean isQr = candidate.getName().contains("_qrcode");
				return candidate.isFile() && !candidate.isDirectory() && isQr;
			}
		});
		if (files == null) {
			return new File[0];
		}
		return files;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.wifi_qr_code);
		setContentView(R.layout.screen_create_wifi_qr_code);
		qrImageView = (ImageView) findViewById(R.id.ivQR);
		ssidText = (TextView) findViewById(R.id.tvWifi);
		createButton = (Button) findViewById(R.id.btnCreateQRCode);
		// Created eagerly because showNetworkList calls isShowing on it without a null check.
		networkListDialog = new WifiListDialog(this);
		sizeQrImage();

		ssidText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scanNetworks();
			}
		});
		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPasswordDialog();
			}
		});

		networkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing flag counts as disconnected.
				boolean connected = intent.getBooleanExtra("connected", false);
				updateNetworkState(connected);
			}
		};
		IntentFilter filter = new IntentFilter("com.pelnerio.facepro.NETWORK_CHANGED");
		AndroidUtils.registerNotExportedReceiver(this, networkReceiver, filter);

		// Sets the initial state, since the receiver only reacts to later changes.
		boolean connected = NetworkUtils.checkNetworkAvailable(this, false);
		updateNetworkState(connected);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		WifiListDialog listDialog = networkListDialog;
		if (listDialog != null) {
			listDialog.dismiss();
		}
		WifiPasswordDialog pwDialog = passwordDialog;
		if (pwDialog != null) {
			pwDialog.dismiss();
		}
		if (networkReceiver != null) {
			// Pairs with the registration in onCreate.
			unregisterReceiver(networkReceiver);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public interface SelectionListener {
		void onSelected(String name);
	}

	public static class WifiListDialog extends android.app.Dialog {
		ListView listView;
		SelectionListener selectionListener;
		ArrayAdapter adapter;

		public WifiListDialog(Context context) {
			super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		}

		public void showList(List ssidList) {
			show();
			setItems(ssidList);
		}

		/**
		 * Does nothing before onCreate has created the adapter.
		 */
		public void setItems(List items) {
			if (adapter != null) {
				adapter.clear();
				adapter.addAll(items);
				adapter.notifyDataSetChanged();
				// With more than 5 items, the list height is capped to five measured rows; a 48 px
				// row gives 240 px.
				if (items.size() > 5) {
					View child = adapter.getView(0, null, listView);
					child.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					int visibleHeight = child.getMeasuredHeight() * 5;
					listView.getLayoutParams().height = visibleHeight;
				}
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView parent, View view, int position, long id) {
						// Reads from the list passed in, which matches the adapter contents just
						// loaded.
						String selected = (String) items.get(position);
						if (selectionListener != null) {
							selectionListener.onSelected(selected);
							// The dialog stays open when no listener is set.
							dismiss();
						}
					}
				});
			}
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_add_wifi);
			listView = (ListView) findViewById(android.R.id.list);
			adapter = new ArrayAdapter(getContext(), R.layout.view_simple_text_item, android.R.id.text1, new ArrayList());
			listView.setAdapter(adapter);
		}
	}

	public static class WifiPasswordDialog extends android.app.Dialog {
		TextView titleView;
		EditText passwordInput;
		SelectionListener listener;
		String ssid;

		public WifiPasswordDialog(Context context, String ssid) {
			super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
			this.ssid = ssid;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_input_wifi_password);
			passwordInput = (EditText) findViewById(R.id.edt);
			titleView = (TextView) findViewById(R.id.title);
			titleView.setText(ssid);

			findViewById(R.id.btUpdate).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String password = passwordInput.getEditableText().toString();
					// An empty password, or a missing listener, leaves the dialog open.
					if (!TextUtils.isEmpty(password)) {
						SelectionListener selectionListener = listener;
						if (selectionListener != null) {
							selectionListener.onSelected(password);
							dismiss();
						}
					}
				}
			});
		}

		@Override
		public void show() {
			super.show();
			// Stretches the dialog to full width; the layout must be set after super.show()
			// creates the window.
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Clears the password field each time the dialog opens.
			passwordInput.setText("");
			passwordInput.requestFocus();
			InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Forces the soft keyboard open only when it is not already active for the field.
			if (!inputMethodManager.isActive(passwordInput)) {
				inputMethodManager.toggleSoftInputFromWindow(passwordInput.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 1);
			}
		}
	}
}
