/*
 * Main is an Activity that routes each launch and then finishes. On create it exits duplicate
 * launcher starts, applies the saved language to the resources from AppContext.getContext(), and
 * may fix the orientation. It turns CALL or VIEW intents into action 17 with a "uri" extra and
 * writes any content shared from other apps into PrefStore. It then opens ScreenSplash while the
 * notification engine is not started or its SIP service is not registered; otherwise it hands
 * non-zero actions to handleAction or opens ScreenHome. onNewIntent repeats the sharing and
 * routing steps for intents delivered to an existing instance.
 */
package com.pelnerio.norlevan;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArraySet;

import androidx.documentfile.provider.DocumentFile;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.im.ImAttachmentHelper;
import com.pelnerio.norlevan.model.FileInfo;
import com.pelnerio.norlevan.screen.ScreenHome;
import com.pelnerio.norlevan.screen.ScreenSplash;

import app.notification.AppContext;
import app.notification.NotificationEngine;
import app.util.AppFlags;
import app.util.AppLogger;
import app.util.MediaFileHelper;
import app.util.UiHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.utils.AppLog;

import storage.PrefStore;

import app.engine.SessionManager;

import app.filebrowser.query.FileQueries;

public class Main extends Activity {
	/**
	 * Set to true in onCreate only after the duplicate-launch check has passed; nothing in this
	 * class sets it back to false.
	 */
	public static boolean mainCreated = false;
	private NotificationEngine engine = NotificationEngine.getInstance();

	/**
	 * Only ACTION_SEND and ACTION_SEND_MULTIPLE are handled. Plain text goes to
	 * "norlevan.webshare"/"content". Media goes to "norlevan.fileshare": multiple images under
	 * "file_uris", a single image, video or audio under "media_uri", and any other type under
	 * "uri".
	 */
	private void checkExternalContentSharingIntent(Intent originalIntent) {
		String action = originalIntent.getAction();
		if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			return;
		}

		String type = originalIntent.getType();

		AppLog.info("MAIN @checkExternalContentSharingIntent action = " + action + " type = " + type);

		Uri newUri;
		// Save shared content/file to preferences
		if ("text/plain".equals(type)) {
			// Handle text being sent
			String sharedText = originalIntent.getStringExtra(Intent.EXTRA_TEXT);

			// An empty share returns before the editor opens, so whatever "content" was stored
			// earlier stays as it is.
			if (TextUtils.isEmpty(sharedText)) {
				return;
			}

			// The subject is put before the text, e.g. subject "News" and text "hello" are stored
			// as "News - hello".
			String subj = originalIntent.getStringExtra(Intent.EXTRA_SUBJECT);
			if (!TextUtils.isEmpty(subj)) {
				subj += " - " + sharedText;
				sharedText = subj;
			}

			PrefStore.PreferenceEditor editor = (new PrefStore(this, "norlevan.webshare")).edit();
			{
				editor.putString("content", sharedText);
			}
			editor.commit();
		} else if (!TextUtils.isEmpty(type)) {
			// Only image batches take this loop; a SEND_MULTIPLE of any other type falls to the
			// single-stream branches below.
			if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type.startsWith("image/")) {
				ArrayList<Uri> imageUris = originalIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				if (imageUris != null) {
					AppLog.info("MAIN @checkExternalContentSharingIntent imageUris = " + imageUris);

					// A set keeps one entry for each distinct uri string, so an image shared twice
					// in one batch is stored once.
					Set<String> filePathSet = new ArraySet<>();

					for (Uri imageUri : imageUris) {
						newUri = imageUri;

						String path = ImAttachmentHelper.getPathFromUri(imageUri);
						// Files without a path or inside another app's data folder are copied
						if (TextUtils.isEmpty(path) || path.toLowerCase().contains("android/data/")) {
							newUri = copyUriToFileProvider(imageUri);
							if (newUri != null) {
								imageUri = newUri;
							}
							filePathSet.add(imageUri.toString());
							continue;
						}

						FileInfo.FileType fileType = null;

						Cursor cursor = null;
						if (type.startsWith("image/")) {
							fileType = FileInfo.FileType.Image;
							cursor = FileQueries.queryImageByPath(this, path);
						} else if (type.startsWith("video/")) {
							fileType = FileInfo.FileType.Video;
							cursor = FileQueries.queryVideoByPath(this, path);
						} else if (type.startsWith("audio/")) {
							fileType = FileInfo.FileType.Audio;
							cursor = FileQueries.queryAudioByPath(this, path);
						}

						if (cursor != null) {
							// Each cursor row overwrites newUri, so the last matching MediaStore
							// id wins, e.g. id 42 appended to the image base uri gives that base
							// followed by "/42". With no rows, the shared uri itself is stored.
							int columnIndex = cursor.getColumnIndexOrThrow(FileQueries.getIdColumn(fileType));

							while (cursor.moveToNext()) {
								String uriString = "";
								Uri baseUri = FileQueries.getBaseUri(fileType);
								if (baseUri != null) {
									uriString = ContentUris.withAppendedId(baseUri, cursor.getLong(columnIndex)).toString();
								}

								if (!TextUtils.isEmpty(uriString)) {
									newUri = Uri.parse(uriString);
								}
							}
						}

						filePathSet.add(newUri.toString());
					}

					// The whole set replaces any earlier "file_uris" value, and an empty list from
					// the intent stores an empty set.
					PrefStore.PreferenceEditor editor = (new PrefStore(this, "norlevan.fileshare")).edit();
					{
						editor.putStringSet("file_uris", filePathSet);
					}
					editor.commit();
				}
			} else if (type.startsWith("image/") || type.startsWith("video/") || type.startsWith("audio/")) {
				Uri imageUri = originalIntent.getParcelableExtra(Intent.EXTRA_STREAM);
				if (imageUri != null) {
					newUri = imageUri;

					// Same resolution as the batch loop, done for one stream: a copy for files
					// without a path or under another app's data folder, otherwise the last
					// MediaStore id found for the path.
					String path = ImAttachmentHelper.getPathFromUri(imageUri);

					// Files of other apps are copied; others are looked up in MediaStore
					if (TextUtils.isEmpty(path) || path.toLowerCase().contains("android/data/")) {
						Uri copiedUri = copyUriToFileProvider(imageUri);
						if (copiedUri != null) {
							newUri = copiedUri;
						}
					} else {
						FileInfo.FileType fileType = null;
						Cursor cursor = null;
						if (type.startsWith("image/")) {
							fileType = FileInfo.FileType.Image;
							cursor = FileQueries.queryImageByPath(this, path);
						} else if (type.startsWith("video/")) {
							fileType = FileInfo.FileType.Video;
							cursor = FileQueries.queryVideoByPath(this, path);
						} else if (type.startsWith("audio/")) {
							fileType = FileInfo.FileType.Audio;
							cursor = FileQueries.queryAudioByPath(this, path);
						}

						if (cursor != null) {
							int columnIndex = cursor.getColumnIndexOrThrow(FileQueries.getIdColumn(fileType));

							while (cursor.moveToNext()) {
								String uriString = "";
								Uri baseUri = FileQueries.getBaseUri(fileType);
								if (baseUri != null) {
									uriString = ContentUris.withAppendedId(baseUri, cursor.getLong(columnIndex)).toString();
								}
								if (!TextUtils.isEmpty(uriString)) {
									newUri = Uri.parse(uriString);
								}
							}
						}
					}

					AppLog.info("MAIN @checkExternalContentSharingIntent uri = " + newUri + ", path = " + path);

					// Writing "media_uri" replaces any earlier single-media share.
					PrefStore.PreferenceEditor editor = (new PrefStore(this, "norlevan.fileshare")).edit();
					{
						editor.putString("media_uri", newUri.toString());
					}
					editor.commit();
				}
			} else {
				Uri uri = originalIntent.getParcelableExtra(Intent.EXTRA_STREAM);

				// Other types are stored only on API 30+ with the scoped storage flag, or on API
				// 33+ without it; on older devices nothing is written for them.
				if (uri != null && ((AppFlags.scopedStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU))) {
					newUri = copyUriToFileProvider(uri);

					AppLog.info("MAIN @checkExternalContentSharingIntent uri = " + uri + " newUri = " + newUri);
					PrefStore.PreferenceEditor editor = (new PrefStore(this, "norlevan.fileshare")).edit();
					{
						// Falls back to the shared uri when the copy returned null.
						editor.putString("uri", (newUri != null ? newUri : uri).toString());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Copies the content behind a uri into AppContext's storage directory under the provider's
	 * display name and returns the uri that UiHelper.getFileUri gives for the copy. Any exception
	 * is logged and yields null, and every caller then keeps the uri it was given.
	 */
	private Uri copyUriToFileProvider(Uri uri) {
		Uri newUri = null;

		try {
			DocumentFile documentFile = DocumentFile.fromSingleUri(this, uri);
			String filename = documentFile.getName();
			if (filename != null) {
				// Keep only the last segment of the provider's display name
				filename = new File(filename).getName();
			}

			InputStream inputStream = getContentResolver().openInputStream(uri);
			// FileOutputStream truncates an existing file, so a later share with the same display
			// name replaces the earlier copy.
			OutputStream outputStream = new FileOutputStream(new File(AppContext.getStorageDir().getAbsolutePath() + "/" + filename));
			MediaFileHelper.copyStream(inputStream, outputStream);

			// Points at the same path the stream just wrote, so the returned uri refers to the
			// copy.
			File file = new File(AppContext.getStorageDir().getAbsolutePath() + "/" + filename);
			
			newUri = UiHelper.getFileUri(this, file);

			AppLog.info("MAIN @createOwnFileWithIncomeFileProvider uri = " + uri + " newUri = " + newUri);

			return newUri;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Routes a bundle by its "action" value and always finishes this activity afterwards.
	 */
	private void handleAction(Bundle bundle) {
		AppLogger.logMessage("MAIN SCREEN handleAction: " + bundle.getInt("action") + ", bundle: " + AppLogger.describeBundle("Main", bundle));

		// Missing "action" reads as 0, which falls to the default branch and opens the splash
		// screen.
		int action = bundle.getInt("action", 0);
		switch (action) {
			// Action 2 asks the system to dismiss a locked keyguard on API 26+ before going to the
			// home screen.
			case 2:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
					if (keyguardManager != null && keyguardManager.isKeyguardLocked()) {
						keyguardManager.requestDismissKeyguard(this, null);
					}
				}
				break;
			case 5:
			case 9:
			case 11:
			case 4:
			case 14:
			case 15:
				break;
			// Any unlisted action, including 17 from CALL or VIEW intents, goes to the splash
			// screen, and the return skips the home-screen start below.
			default:
				showScreen(bundle, ScreenSplash.class);
				finish();
				return;
		}
		showScreen(bundle, ScreenHome.class);
		finish();
	}

	public static void logMessage(String tag, int mode) {
	}

	/**
	 * Starts the given screen with a copy of the bundle as extras.
	 */
	private void showScreen(Bundle bundle, Class<?> screenClass) {
		AppLog.info("MAIN @showScreen > " + screenClass.getSimpleName());
		Intent intent = new Intent(this, screenClass);
		if (bundle != null) {
			intent.putExtras(bundle);
		}

		// A splash start for action 17 uses CLEAR_TOP alone; every other start also adds
		// BROUGHT_TO_FRONT.
		if (screenClass == ScreenSplash.class && bundle != null && bundle.getInt("action", 0) == 17) {
			AppLog.d("MAIN start splash screen with special flag");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			intent.setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		}

		startActivity(intent);
	}

	@Override
	public void finish() {
		AppLog.info("MAIN called finish()!");
		super.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppLog.info("MAIN onCreate isTaskRoot = " + isTaskRoot() + ", launcher ? " + getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) + ", action main ? " + Intent.ACTION_MAIN.equals(getIntent().getAction()));
		Set<String> categories = getIntent().getCategories();
		if (categories != null) {
			for (String category : categories) {
				AppLog.info("MAIN onCreate Category:" + category);
			}
		}
		
		// Finishes only when this is not the task root, the action is MAIN, and the intent has the
		// launcher category or no categories. For example, a launcher tap while the task already
		// holds other activities closes this instance at once.
		if (isTaskRoot() ||
			!(getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) ||
				categories == null || categories.size() == 0) ||
				!Intent.ACTION_MAIN.equals(getIntent().getAction())) {
		} else {
			// Duplicate. Exit
			finish();
			return;
		}
		
		// "zh-rTW" and "zh-rCN" map to Taiwan and China locales, "auto" takes the system's first
		// locale (or the default before API 24), and any other value is used as a language code,
		// e.g. "fr".
		String lang = SessionManager.getInstance().getPreferences().getString("LANGUAGE_SETTING", AppFlags.language);
		Resources resources = AppContext.getContext().getResources();
		android.util.DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		Configuration configuration = resources.getConfiguration();
		Locale targetLocale = null;
		if (lang.equals("zh-rTW")) {
			targetLocale = Locale.TAIWAN;
		} else if (lang.equals("zh-rCN")) {
			targetLocale = Locale.CHINA;
		} else if (lang.equals("auto")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				targetLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
			} else {
				targetLocale = Locale.getDefault();
			}
		} else {
			targetLocale = new Locale(lang);
		}
		configuration.setLocale(targetLocale);
		resources.updateConfiguration(configuration, displayMetrics);
		
		// Orientation is left alone when NgnProject.isSgBuild is set.
		if (!NgnProject.isSgBuild){
			boolean landscape = UiHelper.shouldUseLandscape();
			if (landscape) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}
		
		
		
		Intent intent = getIntent();
		final String intentAction = intent.getAction();

		AppLog.info("MAIN onCreate isTaskRoot() ? " + isTaskRoot());

		mainCreated = true;
		setContentView(R.layout.main);

		AppLog.info("MAIN onCreate with action = " + intentAction + ", bundle: " + AppLogger.describeBundle("Main", intent.getExtras()));

		// Saved state wins over intent extras, and an empty bundle stands in when both are null so
		// later getInt calls default to 0.
		Bundle args = savedInstanceState;
		if (args == null) {
			args = intent.getExtras();
			if (args == null) {
				args = new Bundle();
			}
		}

		// These intents are turned into action 17 carrying the data string, which later sends them
		// to the splash screen with the CLEAR_TOP flag only.
		if ("android.intent.action.CALL".equals(intentAction) || "android.intent.action.VIEW".equals(intentAction)) {
			String uri = intent.getDataString();
			args.putInt("action", 17);
			args.putString("uri", uri);
			AppLog.d("MAIN onCreate with ACTION_CALL, data1 = " + uri);
		}

		// Store any content shared from other apps
		checkExternalContentSharingIntent(intent);

		// Until the engine is started and SIP is registered every launch goes to the splash
		// screen, whatever its action.
		if (!NotificationEngine.getInstance().isStarted() || !NotificationEngine.getInstance().getSipService().isRegistered()) {
			AppLogger.logMessage("MAIN #1 engine/sip not ready, go splash now");
			showScreen(args, ScreenSplash.class);
			finish();
		} else if (args.getInt("action", 0) != 0) {
			handleAction(args);
		} else {
			showScreen(args, ScreenHome.class);
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppLog.info("MAIN onDestroy..");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		AppLog.info("MAIN onNewIntent..");

		checkExternalContentSharingIntent(intent);

		// Intents without extras are not routed at all, including CALL or VIEW intents that carry
		// only data.
		Bundle args = intent.getExtras();
		if (args != null) {
			// Works on a copy, so adding "action" and "uri" leaves the intent's own extras
			// unchanged.
			args = new Bundle(args);
			if ("android.intent.action.CALL".equals(intent.getAction()) || "android.intent.action.VIEW".equals(intent.getAction())) {
				String uri = intent.getDataString();
				args.putInt("action", 17);
				args.putString("uri", uri);
				AppLogger.logMessage("MAIN onNewIntent with ACTION_CALL, data1 = " + uri);
			}
			
			if (!NotificationEngine.getInstance().isStarted() || !NotificationEngine.getInstance().getSipService().isRegistered()) {
				AppLogger.logMessage("MAIN #1 engine/sip not ready, go splash now");
				showScreen(args, ScreenSplash.class);
				finish();
				return;
			}

			// Unlike onCreate there is no zero-action check here, so extras without "action" reach
			// the default branch and open the splash screen.
			this.handleAction(args);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppLog.info("MAIN onPause..");
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppLog.info("MAIN onResume..");
	}
}
