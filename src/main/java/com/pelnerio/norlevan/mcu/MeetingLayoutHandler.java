/*
 * Runs meeting layout updates one at a time. Each add method builds a LayoutTask under the
 * taskQueue lock, puts it at the end or the front of the queue and calls executeTask, which starts
 * a task only while none is running. A task is an AsyncTask that may call the MCUMeetingCallback
 * in doInBackground and then dispatches by mode in onPostExecute, after which it clears
 * taskRunning and calls executeTask again to start the next one. While paused, executeTask resumes
 * PendingResume items one per call instead of starting tasks, and onMeetingTerminated empties the
 * queue and makes every later add return at once.
 */
package com.pelnerio.norlevan.mcu;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnerio.norlevan.screen.ScreenGroupCall;

import debug.DebugLog;
import org.norlevan.ngn.sip.AvCallSession.CallLogWriter;
import org.norlevan.ngn.utils.AppLog;
import app.util.AsyncTaskHelper;

import java.util.ArrayList;
import java.util.List;

public class MeetingLayoutHandler {

    /**
     * The mode decides which callback methods doInBackground and runOnUiThread call; VideoPage,
     * ParticipantEvent and SpeakingParticipant are also set by dedicated constructors that fill
     * the fields those modes read.
     */
    public enum TaskMode {
        ChangeLayoutImmediate,
        ChangeLayoutMediate,
        UpdateUserRole,
        RefreshLayout,
        FullScreenVideo,
        VideoPage,
        ParticipantEvent,
        SpeakingParticipant
    }

    /**
     * Tasks waiting to run, in run order; it is also the lock for the add methods, executeTask,
     * hasPendingTasks and onMeetingTerminated.
     */
    private final List taskQueue;
    /**
     * PendingResume items held while paused; queuePendingResume appends without taking the lock,
     * and executeTask takes them from the front.
     */
    private ArrayList pausedTasks;
    private Activity activity;
    private CallLogWriter logger;
    private ScreenGroupCall.LayoutMode layoutMode;
    private MCUMeetingCallback layoutController;
    private IdleListener idleListener;
    private boolean paused;
    private boolean terminated = false;
    /**
     * Set true in a task's onPreExecute and false in its onPostExecute or on termination;
     * executeTask starts a new task only while it is false.
     */
    private boolean taskRunning;
    private LayoutTask currentTask;
    /**
     * Raised when a speaking task is queued and lowered when any speaking task finishes, so with
     * two queued it is already false after the first completes.
     */
    private boolean speakingActive = false;

    /**
     * Dropped when any task is queued or running, so a page change is only accepted by an idle
     * handler; the task keeps a reference to the given list, not a copy.
     */
    public void addVideoPageTask(int pageState, List videoList) {
        synchronized (taskQueue) {
            if (terminated)
                return;
            if (hasPendingTasks()) {
                DebugLog.log(logger, "MeetingLayoutHandler IGNORE @addTask currentList = " + videoList);
                return;
            }
            LayoutTask task = new LayoutTask(pageState, videoList);
            DebugLog.log(logger, "MeetingLayoutHandler @addTask mode = VideoPage action = " + LayoutTask.getTaskId(task));
            taskQueue.add(task);
            executeTask();
        }
    }

    public void addTask(TaskMode mode) {
        synchronized (taskQueue) {
            if (terminated)
                return;
            // A full-screen request is discarded rather than queued behind other work.
            if (mode == TaskMode.FullScreenVideo && hasPendingTasks()) {
                DebugLog.log(logger, "MeetingLayoutHandler IGNORE @addTask mode = " + mode);
                return;
            }
            LayoutTask task = new LayoutTask(mode);
            DebugLog.log(logger, "MeetingLayoutHandler @addTask mode = " + LayoutTask.getTaskId(task));
            taskQueue.add(task);
            executeTask();
        }
    }

    public void addTaskWithBundle(TaskMode mode, Bundle bundle) {
        synchronized (taskQueue) {
            if (terminated)
                return;
            if (mode == TaskMode.FullScreenVideo && hasPendingTasks()) {
                DebugLog.log(logger, "MeetingLayoutHandler IGNORE @addTask mode = " + mode);
                return;
            }
            LayoutTask task = new LayoutTask(mode, bundle);
            DebugLog.log(logger, "MeetingLayoutHandler @addTask mode = " + LayoutTask.getTaskId(task));
            taskQueue.add(task);
            executeTask();
        }
    }

    public void addStateTask(TaskMode mode, ScreenGroupCall.MeetingState meetingState) {
        addStateTaskWithMessage(mode, meetingState, null);
    }

    /**
     * The message is read only when an ArAnnotate state task reaches runOnUiThread.
     */
    public void addStateTaskWithMessage(TaskMode mode, ScreenGroupCall.MeetingState meetingState, JsonMessage callack) {
        synchronized (taskQueue) {
            if (terminated)
                return;
            LayoutTask task = new LayoutTask(mode, meetingState);
            LayoutTask.setCallback(task, callack);
            DebugLog.log(logger, "MeetingLayoutHandler @addTask mode = " + LayoutTask.getTaskId(task));
            taskQueue.add(task);
            executeTask();
        }
    }

    /**
     * Goes ahead of everything queued, but still after the task that is already running.
     */
    public void addTaskFirst(TaskMode mode) {
        synchronized (taskQueue) {
            if (terminated)
                return;
            if (mode == TaskMode.FullScreenVideo && hasPendingTasks()) {
                DebugLog.log(logger, "MeetingLayoutHandler IGNORE @addTask mode = " + mode);
                return;
            }
            LayoutTask task = new LayoutTask(mode);
            DebugLog.log(logger, "MeetingLayoutHandler @addTask mode = " + LayoutTask.getTaskId(task));
            taskQueue.add(0, task);
            executeTask();
        }
    }

    public void addStateTaskFirst(TaskMode mode, ScreenGroupCall.MeetingState meetingState) {
        synchronized (taskQueue) {
            if (terminated)
                return;
            LayoutTask task = new LayoutTask(mode, meetingState);
            DebugLog.log(logger, "MeetingLayoutHandler @addTask mode = " + LayoutTask.getTaskId(task));
            taskQueue.add(0, task);
            executeTask();
        }
    }

    /**
     * Goes to the front without calling executeTask and without the pending check of
     * addVideoPageTask, so it waits until another add call or the end of the running task triggers
     * executeTask.
     */
    public void addVideoPageTaskFirst(int pageState, List videoList) {
        synchronized (taskQueue) {
            if (terminated)
                return;
            LayoutTask task = new LayoutTask(pageState, videoList);
            DebugLog.log(logger, "MeetingLayoutHandler @addTaskHighPriority mode = VideoPage action = " + pageState + " " + LayoutTask.getTaskId(task));
            taskQueue.add(0, task);
        }
    }

    public void addParticipantTask(boolean action, String streamId, String taskId) {
        synchronized (taskQueue) {
            if (terminated)
                return;
            LayoutTask task = new LayoutTask(action, streamId);
            // A non-empty taskId replaces the timestamp id; text that is not a decimal long makes
            // Long.parseLong throw NumberFormatException.
            if (!TextUtils.isEmpty(taskId))
                LayoutTask.setTaskId(task, Long.parseLong(taskId));
            DebugLog.log(logger, "MeetingLayoutHandler @addTaskParticipant " + LayoutTask.getTaskId(task) + " isJoin ? " + action + " streamId = " + streamId);
            taskQueue.add(task);
            executeTask();
        }
    }

    public void addSpeakingParticipantTask(String participant) {
        synchronized (taskQueue) {
            if (terminated)
                return;
            speakingActive = true;
            LayoutTask task = new LayoutTask(participant);
            DebugLog.log(logger, "MeetingLayoutHandler @addTaskSpeakingParticipant participant ? " + participant);
            taskQueue.add(task);
            executeTask();
        }
    }

    /**
     * Example with an idle handler: paused becomes true and executeTask resumes this item at once
     * but stays paused, so queued tasks wait until the next executeTask call finds pausedTasks
     * empty and clears paused. If a task is running, its onPostExecute makes that first call.
     */
    public void queuePendingResume(PendingResume pendingResume) {
        pause();
        pausedTasks.add(pendingResume);
        if (!isTaskRunning()) {
            executeTask();
        }
    }

    public boolean isSpeakingActive() {
        return speakingActive;
    }

    /**
     * Called after every add and at the end of each task; it starts at most one task per call.
     */
    private void executeTask() {
        synchronized (taskQueue) {
            // Nothing starts while the activity is finishing; queued tasks stay in the list.
            if (activity.isFinishing()) {
                AppLog.log("MeetingLayoutHandler @excuteTask >>>>>>>> ACTIVITY IS FINISHED");
                return;
            }
            // While paused, resume one pending item; once none are left the pause ends
            if (paused) {
                DebugLog.log(logger, "MeetingLayoutHandler @excuteTask PAUSE THE TASK HANDLER TO DO SOMETHING taskList = " + taskQueue.size());
                if (!pausedTasks.isEmpty()) {
                    ((PendingResume) pausedTasks.remove(0)).resume();
                } else {
                    paused = false;
                }
            }
            // A call that resumed an item returns here, so resuming and starting a task never
            // happen in the same call.
            if (paused) {
                return;
            }
            if (!isTaskRunning() && taskQueue.size() > 0) {
                DebugLog.log(logger, "MeetingLayoutHandler @excuteTask isTaskRunning ? " + isTaskRunning() + " taskList = " + taskQueue.size());
                // The task leaves the queue before it runs; taskRunning only turns true in its
                // onPreExecute.
                currentTask = (LayoutTask) taskQueue.remove(0);
                DebugLog.log(logger, "MeetingLayoutHandler @excuteTask taskProcessing = " + (currentTask == null ? "NULL" : LayoutTask.describeTask(currentTask)));
                AsyncTaskHelper.executeSerial(currentTask);
            } else if (isTaskRunning()) {
                DebugLog.log(logger, "MeetingLayoutHandler @excuteTask LAYOUT HANDLER IS PROCESSING taskProcessing = " + (currentTask == null ? "NULL" : LayoutTask.describeTask(currentTask)) + " taskList = " + taskQueue.size());
            } else if (taskQueue.size() == 0) {
                if (idleListener != null) {
                    idleListener.onIdle();
                }
                DebugLog.log(logger, "MeetingLayoutHandler @excuteTask OUT OF TASK" + isTaskRunning());
            }
        }
    }

    private boolean isTaskRunning() {
        return taskRunning;
    }

    private void pause() {
        paused = true;
    }

    /**
     * True while anything is queued or running; the FullScreenVideo and VideoPage checks use it to
     * drop requests.
     */
    public boolean hasPendingTasks() {
        synchronized (taskQueue) {
            return (taskQueue.size() > 0 || isTaskRunning());
        }
    }

    public void setLayoutMode(ScreenGroupCall.LayoutMode layoutMode) {
        this.layoutMode = layoutMode;
    }

    public boolean isSpeakerView() {
        return layoutMode == ScreenGroupCall.LayoutMode.SpeakerView;
    }

    /**
     * layoutMode and idleListener start null, so isSpeakerView is false and no idle call happens
     * until their setters run.
     */
    public MeetingLayoutHandler(Activity activity, MCUMeetingCallback layoutController, CallLogWriter logger) {
        this.activity = activity;
        this.logger = logger;
        this.layoutController = layoutController;
        this.taskQueue = new ArrayList();
        this.pausedTasks = new ArrayList();
    }

    /**
     * After this, every add method returns at once; pausedTasks is left as it is.
     */
    public void onMeetingTerminated() {
        synchronized (taskQueue) {
            terminated = true;
            DebugLog.log(logger, "MeetingLayoutHandler @meetingTerminated");
            if (currentTask != null)
                currentTask.cancel(true);
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so taskRunning
            // would otherwise stay true.
            taskRunning = false;
            taskQueue.clear();
        }
    }

    public void setIdleListener(IdleListener listener) {
        this.idleListener = listener;
    }

    /**
     * Holds one request; which fields are filled depends on the constructor, and the rest keep
     * their defaults (page 0, joining false, null references).
     */
    private class LayoutTask extends AsyncTask {

        private TaskMode mode;
        private ScreenGroupCall.MeetingState meetingState;
        private int page;
        private List videoList;
        private boolean joining;
        private String participantId;
        private Bundle bundle;
        private long taskId;
        private JsonMessage callback;

        private LayoutTask(TaskMode mode) {
            this.mode = mode;
            // The millisecond clock is the default id, so tasks made in the same millisecond share
            // an id; it is only used in log lines.
            this.taskId = System.currentTimeMillis();
        }

        private LayoutTask(TaskMode mode, Bundle bundle) {
            this.mode = mode;
            this.bundle = bundle;
            this.taskId = System.currentTimeMillis();
        }

        private LayoutTask(int page, List videoList) {
            this.mode = TaskMode.VideoPage;
            this.page = page;
            this.videoList = videoList;
            this.taskId = System.currentTimeMillis();
        }

        private LayoutTask(TaskMode mode, ScreenGroupCall.MeetingState state) {
            this.mode = mode;
            this.meetingState = state;
            this.taskId = System.currentTimeMillis();
        }

        private LayoutTask(boolean action, String streamId) {
            this.mode = TaskMode.ParticipantEvent;
            this.joining = action;
            this.participantId = streamId;
            this.taskId = System.currentTimeMillis();
        }

        private LayoutTask(String participant) {
            this.mode = TaskMode.SpeakingParticipant;
            this.participantId = participant;
            this.taskId = System.currentTimeMillis();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cancelling here means onPostExecute does not run, so this task never calls
            // executeTask; the queue moves on only at a later executeTask call.
            if (activity.isFinishing() || activity.isDestroyed()) {
                AppLog.log("MeetingLayoutHandler @onPreExecute >>>>>>>> ACTIVITY IS FINISHED");
                cancel(true);
                return;
            }
            taskRunning = true;
        }

        /**
         * Runs off the main thread and acts only for ParticipantEvent, RefreshLayout,
         * ChangeLayoutMediate and ChangeLayoutImmediate; other modes do their work in
         * runOnUiThread alone.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            if (activity.isFinishing() || activity.isDestroyed()) {
                AppLog.log("MeetingLayoutHandler @doInBackground >>>>>>>> ACTIVITY IS FINISHED");
                cancel(true);
                return null;
            }
            if (mode == TaskMode.ParticipantEvent) {
                layoutController.onShareChanged(joining, participantId);
            } else if (mode == TaskMode.RefreshLayout) {
                layoutController.onJoin();
            } else if (mode == TaskMode.ChangeLayoutMediate) {
                layoutController.onResume();
            } else if (mode == TaskMode.ChangeLayoutImmediate) {
                if (meetingState != null) {
                    // Only three states act here; PhotoEditor, Polling, ArAnnotate and any other
                    // state do nothing until runOnUiThread.
                    switch (meetingState) {
                        case ScreenShare:
                            layoutController.onDisconnect();
                            break;
                        case RemoteGuidance:
                            layoutController.onReconnect();
                            break;
                        case Normal:
                            layoutController.onLeave();
                            break;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (activity.isFinishing() || activity.isDestroyed()) {
                AppLog.log("MeetingLayoutHandler @onPostExecute >>>>>>>> ACTIVITY IS FINISHED");
                cancel(true);
                return;
            }
            // onPostExecute runs on the main thread, so the dispatch inside runOnUiThread happens
            // there, after doInBackground has finished.
            runOnUiThread();
            if (mode == TaskMode.SpeakingParticipant) {
                speakingActive = false;
            } else {
                // An enabled controller gets onEnd; a disabled one is enabled again and set
                // inactive instead.
                if (layoutController.enabled)
                    layoutController.onEnd();
                else {
                    layoutController.enabled = true;
                    layoutController.setActive(false);
                }
            }
            // Clearing the flag before executeTask lets that call start the next queued task;
            // reversed, the call would only log that a task is running.
            taskRunning = false;
            executeTask();

        }

        private void runOnUiThread() {
            DebugLog.log(logger, "MeetingLayoutHandler runOnUIThread " + currentTask.buildDescription());
            // Unlike doInBackground, most modes here call the controller only when it is active;
            // PhotoEditor, Polling, ArAnnotate, FullScreenVideo, VideoPage, UpdateUserRole and
            // SpeakingParticipant ignore that state.
            if (mode == TaskMode.ParticipantEvent) {
                // Before the first share change the controller is made active.
                if (!layoutController.isActive()) {
                    layoutController.setActive(true);
                }
                layoutController.onShareChanged(joining, participantId);
            } else if (mode == TaskMode.VideoPage) {
                layoutController.onParticipantsChanged(page, videoList);
            } else if (mode == TaskMode.UpdateUserRole) {
                layoutController.onRestoreState(bundle);
            } else if (mode == TaskMode.RefreshLayout) {
                if (layoutController.isActive()) {
                    layoutController.onJoin();
                }
            } else if (mode == TaskMode.ChangeLayoutMediate) {
                if (layoutController.isActive()) {
                    layoutController.onResume();
                }
            } else if (mode == TaskMode.ChangeLayoutImmediate) {
                if (meetingState != null) {
                    switch (meetingState) {
                        case ScreenShare:
                            if (layoutController.isActive())
                                layoutController.onDisconnect();
                            break;
                        case PhotoEditor:
                            layoutController.onStart();
                            break;
                        case RemoteGuidance:
                            if (layoutController.isActive())
                                layoutController.onReconnect();
                            break;
                        case Normal:
                            if (layoutController.isActive())
                                layoutController.onLeave();
                            break;
                        case Polling:
                            layoutController.onPause();
                            break;
                        case ArAnnotate:
                            layoutController.onMeetingUpdate(callback);
                            break;
                    }
                }
            } else if (mode == TaskMode.FullScreenVideo) {
                // joining is filled only by the participant constructor, so tasks made through
                // addTask pass false.
                layoutController.onMuteChanged(joining);
            } else if (mode == TaskMode.SpeakingParticipant) {
                layoutController.onError(participantId);
            }
        }


        /**
         * These static helpers give the outer class access to the task's id, callback and
         * description.
         */
        static String describeTask(LayoutTask task) {
            return task.buildDescription();
        }

        static long getTaskId(LayoutTask task) {
            return task.taskId;
        }

        static void setTaskId(LayoutTask task, long taskId) {
            task.taskId = taskId;
        }

        static void setCallback(LayoutTask task, JsonMessage callback) {
            task.callback = callback;
        }

        /**
         * Produces the text used in log lines: the id plus the mode name, or " null " when mode is
         * null.
         */
        private String buildDescription() {
            StringBuilder description = new StringBuilder("taskId = " + this.taskId + " taskMode = " + (mode == null ? " null " : mode.name()));
            return description.toString();
        }
    }

    /**
     * Called from executeTask, while the queue lock is held, when the queue is empty and no task
     * is running.
     */
    public interface IdleListener {
        void onIdle();
    }

    /**
     * Carries an index to hand to its listener when executeTask resumes it during a pause.
     */
    public static class PendingResume {

        private IndexListener resumeListener;
        private int resumeIndex;

        public PendingResume(int resumeIndex) {
            this.resumeIndex = resumeIndex;
        }

        /**
         * setListener must have been called first; resume calls the listener field without a null
         * check.
         */
        public void resume() {
            resumeListener.onIndexChanged(resumeIndex);
        }

        public void setListener(IndexListener indexListener) {
            this.resumeListener = indexListener;
        }
    }

    public interface IndexListener {
        void onIndexChanged(int index);
    }
}
