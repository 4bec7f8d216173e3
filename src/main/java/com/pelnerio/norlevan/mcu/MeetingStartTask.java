/*
 * Runs meeting creation or joining as an AsyncTask. One of the start or join entry points stores
 * the meeting and launches the task. onPreExecute then decides whether to proceed and shows a
 * progress dialog. The background step either fetches an existing meeting or saves a new one, then
 * polls for an MCU id. onPostExecute hands the joined meeting to the meeting manager. The ready
 * flag, set on the UI thread, gates both later stages, and background failures travel as
 * publishProgress codes that become toasts.
 */
package com.pelnerio.norlevan.mcu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.screen.BaseScreen;
import com.pelnerio.norlevan.screen.PermissionHandler;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.sip.AvCallSession;

import app.util.AsyncTaskHelper;
import app.util.UiHelper;

import app.notification.AppContext;
import app.notification.NotificationEngine;
import app.notification.MeetingStatusTracker;

import app.conference.CallSessionHandler;
import app.meeting.api.MeetingApi;
import app.dorvoria.DorvoRiaManager;

public class MeetingStartTask extends AsyncTask<Void, Integer, Integer> {
    /**
     * Returned by the background step on any failure. handleResult tests for the literal -1, so
     * the two values must stay equal.
     */
    private final int resultFailed = -1;
    private final int progressJoining = 2;
    private final int progressRequestFailed = 3;
    private final int progressCreateError = 4;
    private final int resultSuccess = 5;
    /**
     * Sent as a progress code, not as a result, when MCU id polling runs out. It shares the
     * request-failed toast path.
     */
    private final int resultMcuError = 6666;

    /**
     * Set only by startJoinMeeting. It selects the joining text for the progress dialog.
     */
    private boolean joiningExisting = false;
    /**
     * When false, an existing meeting is joined with the data already held, without fetching it
     * from the server again.
     */
    private boolean fetchPassword = true;
    private boolean editing = false;
    private MCUMeeting meeting;
    /**
     * The meeting actually entered, either the server copy or the local one. handleResult reads
     * it, and the permission request receives it.
     */
    private MCUMeeting joinedMeeting;
    private android.app.ProgressDialog progressDialog;
    private Activity activity;
    private boolean closeWhenDone = true;
    /**
     * Set in onPreExecute only when no other call session blocks the start. While it is false, the
     * background step returns -777 and handleResult returns at once.
     */
    private boolean ready = false;
    private boolean showDialog;

    public MeetingStartTask(Activity activity) {
        this(activity, true);
    }

    public MeetingStartTask(Activity activity, boolean showDialog) {
        this.activity = activity;
        this.showDialog = showDialog;
        // A dialog needs an Activity to attach to, so this combination fails at construction
        // rather than in onPreExecute.
        if (showDialog && activity == null){
            throw new IllegalStateException("Please give Activity context to show dialog!");
        }
    }

    private boolean requestPermission() {
        if (activity instanceof PermissionHandler) {
            // start acquire permission
            PermissionHandler permHandler = ((PermissionHandler) activity);
            // initial permission request
            Bundle bundle = new Bundle();
            bundle.putBoolean("closeWhenDone", this.closeWhenDone);
            // Request code 11 carries the joined meeting and the closeWhenDone choice to the
            // activity, since this task does not finish the activity on this path.
            permHandler.requirePermissionOnUi(11, joinedMeeting, bundle);
        }

        MeetingUtils.verbose = true;
        // Returning false makes handleResult skip both clearing MeetingUtils.verbose and finishing
        // the activity for an ongoing meeting.
        return false;
    }

    //region Meeting Creation
    public void startWithMeeting(MCUMeeting meeting){
        this.meeting = meeting;
        runTask();
    }

    public void startNowWithContact(NgnContact contact){
        MCUMeeting meeting = MCUMeeting.createStartNowMeeting();
        meeting.getParticipants().addParticipant(new MCUMeetingParticipant(contact));
        this.meeting = meeting;
        runTask();
    }

    public void startNowWithContacts(List<NgnContact> contacts){
        // Each contact becomes a participant of a fresh start-now meeting before the task runs. An
        // empty list still runs the task, just with no added participants.
        MCUMeeting meeting = MCUMeeting.createStartNowMeeting();
        MCUMeetingParticipantList participants = meeting.getParticipants();
        for (NgnContact contact : contacts) {
            participants.addParticipant(new MCUMeetingParticipant(contact));
        }
        this.meeting = meeting;
        runTask();
    }

    protected Integer createOrJoinMeeting(Void... params) {
        if (!ready){
            return -777;
        }

        // The busy flag follows the status before any server refresh. handleResult clears it on
        // failure or for an incoming meeting.
        boolean ongoing = this.meeting.getStatus() == MCUMeeting.Status.Ongoing;
        MeetingStatusTracker.getInstance().setUserBusy(ongoing);

        // A meeting that has an id and is not being edited is treated as existing and joined, not
        // saved.
        boolean jumpToMeeting = !editing && !TextUtils.isEmpty(this.meeting.getId());
        if(jumpToMeeting && fetchPassword) {
            // The encrypted password is preferred. If it is empty, the plain password is sent with
            // encryptedPasscode false, and an empty plain password becomes null.
            String password = this.meeting.getEncryptedPassword();
            boolean encryptedPasscode = true;
            if(TextUtils.isEmpty(password))
            {
                encryptedPasscode = false;
                password = this.meeting.getPassword();
                if(TextUtils.isEmpty(password))
                    password = null;
            }
            MCUMeeting tmpMeeting = MeetingApi.fetchMeetingInfo(this.meeting.getId(), password, encryptedPasscode);
            // If the fetch returns null, the locally held meeting is kept and joined anyway.
            if (tmpMeeting != null){
                this.meeting = tmpMeeting;
            }
        }

        if (this.meeting.getStatus() == MCUMeeting.Status.Ongoing) {
            MeetingUtils.verbose = true;
        }

        if(jumpToMeeting)
        {
            joinedMeeting = this.meeting;
        }
        else {
            // Only new or edited meetings reach here. They are marked for remote guidance and
            // saved, with editing passed through to the save call.
            this.meeting.setMeetingRemoteGuidance(true);

            // Add current user as expert
            if (NgnProject.isEsfp()){
                this.meeting.getMeetingManagerCenter().addExpert(NotificationEngine.getInstance().getUserIdentity());
            }

            JSONObject jres = MeetingApi.saveMeeting(this.meeting, this.editing);

            String mid = null;
            try {
                // Success needs a response whose code equals 1. A response carrying err is
                // reported as a creation error with that value; anything else, including null, is
                // reported as a request failure with -1.
                if (jres == null || !jres.has("code") || jres.getInt("code") != 1) {
                    if (jres != null && jres.has("err")) {
                        int mcu_err = jres.getInt("err");
                        publishProgress(progressCreateError, mcu_err);
                        return resultFailed;
                    }
                    publishProgress(progressRequestFailed, -1);
                    return resultFailed;
                }
                // A full meeting object in the response is preferred. Otherwise the local meeting
                // takes the returned meeting_id, and a missing meeting_id throws JSONException,
                // which is handled below as a request failure.
                if (jres.has("meeting")) {
                    joinedMeeting = MeetingApi.parseMeeting(jres.getJSONObject("meeting"));
                }
                if(joinedMeeting == null)
                {
                    joinedMeeting = this.meeting;
                    mid = jres.getString("meeting_id");
                    joinedMeeting.setId(mid);
                }else {
                    // Status and password come from the submitted meeting rather than the server
                    // copy. The group name is copied too, but only for a new meeting that has one.
                    joinedMeeting.setStatus(this.meeting.getStatus());
                    // new attached meeting group
                    if(!editing && !TextUtils.isEmpty(this.meeting.getDorvoRiaName()))
                        joinedMeeting.setDorvoRiaName(this.meeting.getDorvoRiaName());
                    joinedMeeting.setPassword(this.meeting.getPassword());
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                publishProgress(progressRequestFailed, -1);
                return resultFailed;
            }
        }

        //get MCU id
        if(joinedMeeting.getStatus() == MCUMeeting.Status.Ongoing  && // meeting MCU started already
                TextUtils.isEmpty(joinedMeeting.getMcuId())) {
            // Makes up to three lookups, sleeping 300 ms after each empty answer, so a meeting
            // that never gets an id costs about 900 ms. On success, break leaves i at the index of
            // the successful try, so i reaches 3 only when every try failed.
            int i = 0;
            for (; i < 3; i++) {
                String mcu_id = MeetingApi.getMcuId(joinedMeeting.getId());
                if (!TextUtils.isEmpty(mcu_id)) {
                    joinedMeeting.setMcuId(mcu_id);
                    break;
                }
                else {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ex) {
                    }
                }

            }
            if(i >= 3)
            {
                publishProgress(resultMcuError, -1);
                return resultFailed;
            }
        }

        return resultSuccess;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Runs on a worker thread. Everything it publishes arrives in showProgressMessage on the
        // UI thread.
        return createOrJoinMeeting(params);
    }

    public void joinMeeting(MCUMeeting meeting) {
        startJoinMeeting(meeting, true);
    }

    /**
     * With fetchPassword false, the given meeting is joined as is.
     */
    public void startJoinMeeting(MCUMeeting meeting, boolean fetchPassword){
        this.meeting = meeting;
        this.fetchPassword = fetchPassword;
        joiningExisting = true;
        runTask();
    }

    protected void handleResult(Integer result) {
        super.onPostExecute(result);

        // When onPreExecute stopped because another call session was active, no dialog exists and
        // nothing else happens.
        if (!ready){
            return;
        }

        // Dismiss errors are caught and printed so the result handling below still runs.
        if (progressDialog != null) {
            try {
                AppLog.info("MCJ: Dismiss dialog...");
                progressDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        boolean doClose = true;
        if(result == resultSuccess){
            // A meeting with a group name gets its group created before it becomes the current
            // meeting.
            if (this.joinedMeeting != null && !TextUtils.isEmpty(this.joinedMeeting.getDorvoRiaName())){
                DorvoRiaManager.getInstance().createGroup(this.joinedMeeting);
            }

            NotificationEngine.getInstance().getMeetingManager().setCurrentMeeting(joinedMeeting);
            // An incoming meeting is not entered. The user is marked free and shown the meeting
            // details, and doClose stays true so the screen can close.
            if(this.joinedMeeting.getStatus() == MCUMeeting.Status.Incoming)
            {
                MeetingStatusTracker.getInstance().setUserBusy(false);
                BaseScreen.viewMeetingDetails(activity, this.joinedMeeting.getId(), false);
            }
            else // ongoing
                doClose = requestPermission();
        } else if(result == -1){
            // Only resultFailed (-1) reaches here. The user is marked free, and closeWhenDone is
            // cleared so the activity stays open.
            MeetingStatusTracker.getInstance().setUserBusy(false);
            closeWhenDone = false;
        }

        if(doClose) {
            MeetingUtils.verbose = false;
        }
        // The activity finishes only when the caller allowed it, the outcome permits it and an
        // activity exists.
        if(closeWhenDone && doClose && activity != null){
            activity.finish();
        }
    }

    protected void showProgressMessage(Integer... progress) {
        super.onProgressUpdate(progress);

        // Stays -1 when no message applies, and the resId > 0 check below then skips the toast.
        int resId = -1;
        if (progress[0] == progressJoining){
            if (showDialog){
                progressDialog.setMessage(activity.getString(R.string.string_joining_mcu_meeting));
            }
        } else if(progress[0] == progressRequestFailed || progress[0] == resultMcuError){
            resId = (R.string.mcu_meeting_error_meeting_not_exist);
            if(progress[1] == 6080){
                resId = (R.string.mcu_meeting_error_meeting_closed);
            }
            else if(progress[1] != 6070) {
                resId = (R.string.mcu_meeting_error_request_failed);
            }
        }else if(progress[0] == progressCreateError){
            // Creation errors default to the generic failure text, and four specific err values
            // map to their own messages.
            resId = (R.string.mcu_meeting_error_meeting_create_failed);
            if(progress[1] == 6010){
                resId = (R.string.mcu_meeting_error_creation_invalid_time);
            }
            else if(progress[1] == 6050){
                resId = (R.string.mcu_meeting_error_creation_not_allow);
            }
            else if(progress[1] == 6015){
                resId = (R.string.mcu_meeting_error_meeting_same_time);
            }
            else if(progress[1] == 6020){
                resId = (R.string.mcu_meeting_error_meeting_no_mcu);
            }
        }
        if(resId > 0) {
            UiHelper.showToast(AppContext.getContext(), AppContext.getContext().getString(resId), Toast.LENGTH_SHORT);
        }
    }

    public void runTask() {
        // Runs on the parallel executor through the helper. An AsyncTask instance can execute only
        // once, so each start needs a new MeetingStartTask.
        AsyncTaskHelper.executeParallel(this, new Void[0]);
    }

    /**
     * Must be set before a start method is called, because handleResult reads it after the
     * background step.
     */
    public void setCloseWhenDone(boolean closeWhenDone) {
        this.closeWhenDone = closeWhenDone;
    }

    /**
     * Editing forces the save path even for a meeting that already has an id.
     */
    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    @Override
    protected void onPostExecute(Integer result) {
        handleResult(result);
    }

    @Override
    protected void onPreExecute() {
        // Needs a start method to have set meeting first. An ongoing meeting cannot start while
        // another call session is active, so that session is offered instead and ready stays
        // false.
        if(this.meeting.getStatus() == MCUMeeting.Status.Ongoing) {
            AvCallSession existing = CallSessionHandler.getActiveSession();
            if (existing != null) {
                // a call session is already active, resume it
                CallSessionHandler.showOngoingCallDialog(existing, this.activity, false);
                return;
            }
        }
        ready = true;
        if (showDialog){
            // The dialog text depends on editing first, then joiningExisting, and falls back to
            // creation.
            int resource = editing ? R.string.string_editing_meeting :
                    joiningExisting ? R.string.string_joining_mcu_meeting : R.string.string_creating_mcu_meeting;
            progressDialog = UiHelper.createProgressDialog(activity, resource);
            AppLog.info("MCJ: Created dialog");
            // The dialog is not shown on a finishing activity, and errors from show are swallowed
            // so the task still proceeds.
            if (!activity.isFinishing()) {
                try {
                    progressDialog.show();
                    AppLog.info("MCJ: Dialog is showing now");
                }catch (Exception ex){}
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer[] progress) {
        showProgressMessage(progress);
    }
    //endregion
}
