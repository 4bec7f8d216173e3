/*
 * Shows a list of inspections fetched from an inspection server and opens a chosen one in a web
 * view. onCreate takes the list type and server from the launching extras, or falls back to a
 * stored preference, then sets up the list. Each onResume checks storage permission, and once it
 * is granted loadInspections starts an InspectionLoadTask. The task calls the server's api.php
 * with the access token and parses the returned items off the UI thread, then fills the adapter or
 * shows the error in a toast. The shared loadTask field is cancelled before every new load and in
 * onStop.
 */
package com.pelnerio.norlevan.screen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.screen.ui.InspectionAdapter;
import com.pelnerio.norlevan.screen.ui.InspectionItem;
import com.pelnerio.norlevan.screen.webview.WebViewActivity;

import java.util.ArrayList;
import java.util.List;

import app.notification.NotificationEngine;
import app.util.NetworkUtils;
import app.util.UiHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.utils.HttpUtil;
import permissions.PermissionUtils;

public class ScreenInspection extends BaseScreen{

	public static final boolean isRelease = (NgnProject.isSgBuild == false);

	private InspectionAdapter mAdapter;
	private ListView mListView;
	private String inspectionServer;
	/**
	 * 0 lists the user's own inspections and 1 lists all of them; any other value gets a generic
	 * title and is fetched as "all", because loadInspections maps every non-zero value to "1".
	 */
	private int inspectionType = 0;
	/**
	 * The fetch in progress, kept so that a reload or onStop can cancel it.
	 */
	private InspectionLoadTask loadTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.inspection_scan);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			inspectionType = bundle.getInt("InspectionType");	
			inspectionServer = bundle.getString("InspectionServer");		
		} else {
			// Without extras, the type stays 0 and the server comes from preferences, defaulting
			// to an empty string.
			inspectionServer = NotificationEngine.getInstance().getPreferences().getString("XPERT_INSPECTION_SERVER", "");
		}

		// Removes one trailing slash so the later "/api.php" and "/index.html" joins don't double
		// it; "srv/" becomes "srv".
		if (inspectionServer.endsWith("/"))
			inspectionServer = inspectionServer.substring(0, inspectionServer.lastIndexOf("/"));
		
		if (inspectionType == 0) {
			setTitle(R.string.label_myinspections);
		} else if (inspectionType == 1) {
			setTitle(R.string.label_allinspections);
		} else
			setTitle(R.string.inspection);
		
		setContentView(R.layout.screen_simple_listview);
		mAdapter = new InspectionAdapter(this);
		mListView = findViewById(android.R.id.list);
		mListView.setContentDescription("hf_use_description|hf_persists|hf_no_number");
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				InspectionItem item = (InspectionItem) arg0.getItemAtPosition(arg2);
				openInspection(item);
			}
		});
		
        UiHelper.setEmptyView(this, mListView, getString(R.string.text_list_empty), R.drawable.empty_messages);
        
	}
	
	@Override
	protected boolean handleAccessStorageSuccess() {
		loadInspections();
		return true;
	}	
	
	void loadInspections() {		
		try {
			// Cancels any earlier fetch so that a late result can't overwrite the new one; any
			// error from the cancel is ignored.
			if (loadTask != null) {
				loadTask.cancel(true);
			}
		} catch (Throwable e) {
		}
		String userId = NotificationEngine.getInstance().getUserIdentity();
        String accessToken = NotificationEngine.getInstance().getAccessToken();
        // Without both a user id and an access token, only a toast is shown and no request is
        // made.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(accessToken)) {
        	Toast.makeText(this, "Please login firstly!", Toast.LENGTH_SHORT).show();
        	return;
        }
		
        // When the network is unavailable nothing happens, and the list keeps its current items.
        if (NetworkUtils.isNetworkAvailable(this)) { 
        	loadTask = new InspectionLoadTask();
        	loadTask.execute(userId, accessToken, inspectionType == 0 ? "0" : "1");
        }
	}
	
	public void openInspection(InspectionItem item) {
		Log.d("whlwhl", "Hello1");
		// The task id takes precedence over the code, and with neither the query starts at
		// "&server=". For example, task "42" on server "srv" gives
		// "srv/index.html?task=42&server=srv/api.php&token=…&lang=…".
		String url = "";
		if (!TextUtils.isEmpty(item.task))
			url += "task=" + item.task;
		else if (!TextUtils.isEmpty(item.code))
			url += "code=" + item.code;
		
		url += "&server=" + inspectionServer + "/api.php";
		url += "&token=" + NotificationEngine.getInstance().getAccessToken();
		url += "&lang=" + getString(R.string.language_code);
		url = inspectionServer + "/index.html?" + url;
		
	    Intent intent = new Intent(getActivityContext(), WebViewActivity.class);
	    intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
	    // SINGLE_TOP reuses a WebViewActivity already on top of the stack instead of stacking a
	    // second one.
	    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    intent.putExtra("url", url);
		intent.putExtra("title", item.name);
	    getActivityContext().startActivity(intent);		
	}
	
    @Override
    protected void onResume() {
        super.onResume();

        String[] permissions = checkRequiredPermissions(PermissionUtils.STORAGE_PERMISSIONS);
        pendingActionCode = 9;
        if (permissions == null) {
            handleAccessStorageSuccess();
        } else {
            requestRequiredPermissions(permissions);
        }
    }    
    
	@Override
	protected void onStop() { 
		super.onStop();
		try {
			if (loadTask != null) {
				loadTask.cancel(true);
			}
		} catch (Throwable e) {
		}
	}


	/**
	 * Takes userId, token and a "0"/"1" type flag as its parameters, and passes results back
	 * through the items and errorMessage fields, which handleResult reads.
	 */
	private class InspectionLoadTask extends AsyncTask<String, Integer, Boolean> {
        ProgressDialog progressDialog;
        String errorMessage;
        List<InspectionItem> items;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ScreenInspection.this);
            progressDialog.setMessage(ScreenInspection.this.getString(R.string.loading));
            // Non-cancelable, so the user can't interact with the list until the fetch ends or the
            // task is cancelled.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        
        /**
         * A missing key leaves the empty-string or zero default, and an element that isn't an
         * object throws, which makes the whole fetch fail.
         */
        private void parseItems(JSONArray jarray) throws JSONException {
        	items = new ArrayList<InspectionItem>();
        	int l = jarray.length();
        	for (int i = 0; i < l; i ++) {
        		JSONObject jobj = jarray.getJSONObject(i);
        		String code = "";
        		String task = "";
        		String name = "";
        		long time = 0;
        		if (jobj.has("code"))
        			code = jobj.getString("code");
        		if (jobj.has("task"))
        			task = jobj.getString("task");
        		if (jobj.has("name"))
        			name = jobj.getString("name");
        		if (jobj.has("time"))
        			time = jobj.getLong("time");
        		InspectionItem item = new InspectionItem();
        		item.code = code;
        		item.task = task;
        		item.name = name;
        		item.time = time;
        		items.add(item);
        	}
        }
        
        
        protected Boolean fetchInspections(String... args) {
            String userId = args[0];
            String accessToken = args[1];
            String inspectionType = args[2];

            String strResponse = "";
            String inspectionApi = inspectionServer +  "/api.php?secret=" + accessToken;
            // Flag "1" asks for all inspections, and anything else asks for the user's own.
            inspectionApi += "&get=" + (inspectionType.equals("1") ? "all" : "my");

            try {
            	strResponse = HttpUtil.getBody(inspectionApi, null);
            	// An empty body counts as a failure with a fixed message.
            	if (TextUtils.isEmpty(strResponse)) {
            		errorMessage = "Empty response!";
            		return Boolean.FALSE;
            	}
            } catch (Exception e) {
    			e.printStackTrace();
    			errorMessage = strResponse;
    			return Boolean.FALSE;
    		}
            
            try {                                                        	
            	JSONObject jsonObject = new JSONObject(strResponse);
            	// Success needs "c" to be present and equal to 0, and the items are read from "d".
            	// Otherwise the message comes from "i", or is left empty.
            	if (jsonObject.has("c") && jsonObject.getInt("c") == 0) {
            		JSONArray  array = jsonObject.getJSONArray("d");
            		parseItems(array);
            		return Boolean.TRUE;
                }
            	if (jsonObject.has("i"))
            		errorMessage = jsonObject.getString("i");
            	else
            		errorMessage = "";
            	
            } catch (JSONException e) {
                e.printStackTrace();
                // Discards any partially parsed list so that a failed parse leaves no items.
                if (items != null)
                	items = null;
            }

            return Boolean.FALSE;
        }
        
        protected void handleResult(Boolean result) {
            super.onPostExecute(result);
            try {
                progressDialog.dismiss();
                // A cancelled task still dismisses its dialog but skips the UI update.
                if (isCancelled())
                	return;
                if (result) {
                    runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (items != null) {
								mAdapter.setItems(items);
							}
						}
					});
					// Posted so the focus is cleared after the adapter update has been queued.
					mListView.post(new Runnable() {
						@Override
						public void run() {
							mListView.clearFocus();
						}
					});
                } else {
                	Toast.makeText(ScreenInspection.this, "Response: \n" + errorMessage, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

		@Override
		protected Boolean doInBackground(String... params) {
			return fetchInspections(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			handleResult(result);
		}

		@Override
		protected void onCancelled(Boolean result) {
			if (progressDialog != null)
				progressDialog.dismiss();
		}
    }
}
