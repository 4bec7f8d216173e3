/*
 * A menu screen whose three buttons lead to the user's own inspections, all inspections, or a
 * barcode scanner. onCreate reads the inspection server from preferences and attaches one shared
 * click listener to all three buttons. The listener first requires a configured server and then
 * the user's inspecting permission. Only then does it open ScreenInspection, passing the list type
 * and server as extras, or start the scanner.
 */
package com.pelnerio.norlevan.screen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.pelnerio.facepro.R;

import app.notification.NotificationEngine;
import app.settings.UserAccount;
import app.util.UiHelper;

public class ScreenInspectionBrowser extends BaseScreen {
	private Handler handler;
	private String server;
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// The server check comes first, so a missing server shows a dialog even for users who
			// have the permission.
			if (server.isEmpty()) {
				openDialog(R.string.notice, R.string.string_no_inspection_access, R.string.string_done, null);
				return;
			}	
			if (!UserAccount.getInstance().isInspectingEnabled()) {
				UiHelper.showToast(R.string.notify_user_permission_view_inspection, Toast.LENGTH_SHORT);
				return;
			}
			switch (v.getId()) {
				case R.id.id_inspection_my:
				case R.id.id_inspection_all:
					Bundle extra = new Bundle();
					// These keys are the ones ScreenInspection reads: the "all" button sends 1 and
					// the "my" button sends 0.
					extra.putInt("InspectionType", (v.getId() == R.id.id_inspection_all) ? 1 : 0);
					extra.putString("InspectionServer", server);
					
					showScreen(ScreenInspectionBrowser.this, ScreenInspection.class, extra);
					break;
				case R.id.id_inspection_scan:
					openBarcodeScanner();
					break;
			}				
		}
	};
	
	@Override
    public int handleUri(Uri uri) {
	   String host = uri.getAuthority();
	
	   // Defers to the base handling and always reports 0.
	   super.handleUri(uri);
	
	   return 0;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.inspection);
		handler = new Handler();
		NotificationEngine notificationEngine = NotificationEngine.getInstance();
		server = notificationEngine.getPreferences().getString("XPERT_INSPECTION_SERVER", "");
		
        setContentView(R.layout.screen_inspection_browser);
        findViewById(R.id.id_inspection_my).setOnClickListener(clickListener);
        findViewById(R.id.id_inspection_all).setOnClickListener(clickListener);
        findViewById(R.id.id_inspection_scan).setOnClickListener(clickListener);
	}
}
