/*
 * Runs one ContactGroupManager operation off the UI thread, chosen by a mode constant and fed from
 * a Bundle, and reports the outcome to a Listener. onPreExecute shows a progress dialog and
 * doInBackground dispatches through runTask. onPostExecute passes the Boolean outcome to
 * handleResult, which closes the dialog and calls onSuccess or onError. Callers set args and
 * listener first, then run the task with execute or start.
 */
package app.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.pelnerio.facepro.R;

import org.norlevan.ngn.model.NgnContact;

import app.util.AsyncTaskHelper;
import app.util.UiHelper;

public class ContactTask extends AsyncTask {

	/**
	 * Only MODE_FETCH fills result for onSuccess; every other mode passes null.
	 */
	public static final int MODE_FETCH = 1;
	public static final int MODE_ADD_GROUP = 2;
	public static final int MODE_UPDATE = 3;
	public static final int MODE_RENAME_GROUP = 4;
	public static final int MODE_DELETE_GROUP = 5;
	public static final int MODE_ADD_GROUP_LIST = 6;
	public static final int MODE_MOVE_GROUP_LIST = 7;
	public static final int MODE_EDIT_GROUP_LIST = 8;
	public static final int MODE_SET_ALIAS = 10;
	public static final int MODE_DELETE = 11;

	/**
	 * Must be set before the task runs, since runTask reads every input from it, using keys such
	 * as "contact_id", "new_group" or "deleted_groups" depending on the mode.
	 */
	private Bundle args;
	private Listener listener;
	private Context context;
	/**
	 * Must not change once execution starts: the dialog is created in onPreExecute and dismissed
	 * in handleResult only while this is true.
	 */
	private boolean showProgress = true;
	private ProgressDialog progressDialog;
	private int mode;
	private Object result;

	public ContactTask(Context context, int mode) {
		this.context = context;
		this.mode = mode;
	}

	@Override
	protected Object doInBackground(Object[] args) {
		// AsyncTask passes Object[]; copying it into a String[] lets runTask take string varargs.
		return runTask(java.util.Arrays.copyOf(args, args.length, String[].class));
	}

	protected Boolean runTask(String ...params) {
		ContactGroupManager manager = ContactGroupManager.getInstance();
		if (mode == MODE_FETCH) {
			NgnContact contact = manager.fetchContact(args.getString("contact_id"), args.getString("contact_group"));
			if (contact != null) {
				result = contact;
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		} else if (mode == MODE_ADD_GROUP) {
			return manager.addContactToGroup(args.getString("contact_id"), args.getString("new_group"), args.getStringArray("deleted_groups"));
		} else if (mode == MODE_UPDATE) {
			return manager.moveContact(args.getString("contact_id"), args.getString("new_group"));
		} else if (mode == MODE_RENAME_GROUP) {
			return manager.renameGroup(args.getString("old_group"), args.getString("new_group"));
		} else if (mode == MODE_DELETE_GROUP) {
			return manager.assignContactGroups(args.getString("contact_id"), args.getStringArray("deleted_groups"));
		} else if (mode == MODE_ADD_GROUP_LIST) {
			return manager.addContactsToGroups(args.getStringArray("contact_ids"), args.getStringArray("deleted_groups"));
		} else if (mode == MODE_MOVE_GROUP_LIST) {
			return manager.addContactsToGroup(args.getStringArray("contact_ids"), args.getString("new_group"), args.getStringArray("deleted_groups"));
		} else if (mode == MODE_EDIT_GROUP_LIST) {
			return manager.updateContactGroups(args.getStringArray("contact_ids"), args.getStringArray("deleted_groups"));
		} else if (mode == MODE_SET_ALIAS) {
			// Any non-zero code, whether a server err value or -1, counts as failure.
			if (manager.setContactAlias(args.getString("contact_id"), args.getString("alias")) != 0) {
				return Boolean.FALSE;
			} else {
				return Boolean.TRUE;
			}
		} else if (mode == MODE_DELETE) {
			return manager.deleteContact(args.getString("contact_id"));
		}
		// Modes not listed above fail.
		return Boolean.FALSE;
	}

	protected void handleResult(Boolean result) {
		super.onPostExecute(result);
		if (showProgress) {
			progressDialog.dismiss();
		}

		if (listener != null) {
			if (result) {
				listener.onSuccess(this.result);
			} else {
				listener.onError();
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (showProgress) {
			progressDialog = UiHelper.createProgressDialog(context, R.string.please_wait);
			progressDialog.show();
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		handleResult((Boolean)result);
	}

	public void setArgs(Bundle args) {
		this.args = args;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setShowProgress(boolean show) {
		this.showProgress = show;
	}

	/**
	 * Starts through AsyncTaskHelper.executeParallel instead of execute, with an empty parameter
	 * array.
	 */
	public void start() {
		AsyncTaskHelper.executeParallel(this, new String[0]);
	}

	public interface Listener {
		void onSuccess(Object object);
		void onError();
	}
}
