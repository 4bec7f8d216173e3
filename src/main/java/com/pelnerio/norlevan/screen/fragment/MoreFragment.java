/*
 * Builds the "more" tab, a list of rows that all share one click listener, which dispatches on
 * view id to open screens, start activities, sign out or log out. onCreateView decides which rows
 * are visible from the inspection-server preference, the account type, the file server and several
 * NgnProject checks. The fragment observes UserAccount from onCreate until onDestroy. Each
 * notification rebinds the account card on the UI thread with freshly read account info. The
 * account field starts with the info read when the fragment object is constructed.
 */
package com.pelnerio.norlevan.screen.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.im.IMService;
import com.pelnerio.norlevan.model.FileInfo;
import com.pelnerio.norlevan.screen.BaseScreen;
import com.pelnerio.norlevan.screen.ScreenAbout;
import com.pelnerio.norlevan.screen.ScreenApplicationOptimization;
import com.pelnerio.norlevan.screen.ScreenFilePicker;
import com.pelnerio.norlevan.screen.ScreenHome;
import com.pelnerio.norlevan.screen.ScreenInspectionNew;
import com.pelnerio.norlevan.screen.ScreenLiveStreamList;
import com.pelnerio.norlevan.screen.ScreenRemoteFileManager;
import com.pelnerio.norlevan.screen.ScreenSetting;
import com.pelnerio.norlevan.screen.ScreenStartLiveStream;
import com.pelnerio.norlevan.screen.ScreenUserChangePassword;
import com.pelnerio.norlevan.screen.ScreenUserManager;
import com.pelnerio.norlevan.screen.ui.ContactBinder;

import java.util.Observable;
import java.util.Observer;

import debug.DebugLog;
import app.notification.NotificationEngine;
import app.settings.UserAccount;

import org.norlevan.ngn.NgnProject;
import org.norlevan.ngn.model.UserProfile;

public class MoreFragment extends SearchableFragment implements Observer {
    private UserAccount accountManager;
    /**
     * Read once at construction and replaced only in update(), so the card shows this snapshot
     * until UserAccount notifies.
     */
    private UserProfile account = UserAccount.getInstance().getAccountInfo();
    private ContactBinder contactCard;
    /**
     * One listener serves every row. A view id that matches no branch does nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.inspection) {
                // The preference is checked again on click even though onCreateView only wires
                // this row when it is non-empty. An empty value shows a notice dialog instead of
                // the inspection screen.
                if (NotificationEngine.getInstance().getPreferences().getString("XPERT_INSPECTION_SERVER", "").isEmpty()) {
                    ((BaseScreen) getActivity()).openDialog(R.string.notice, R.string.string_no_inspection_access, R.string.string_done, null);
                } else {
                    BaseScreen.showScreen(getActivity(), ScreenInspectionNew.class);
                }
            } else if (id == R.id.recorded_videos) {
                // Opens the file picker for video files with the arguments 100, 1 and false.
                ScreenFilePicker.startPicker(getActivity(), 100, FileInfo.FileType.Video, 1, false);
            } else if (id == R.id.account_info_panel) {
                BaseScreen.showScreen(getActivity(), ScreenUserManager.class);
            } else if (id == R.id.setting) {
                BaseScreen.showScreen(getActivity(), ScreenSetting.class);
            } else if (id == R.id.password_mgr) {
                BaseScreen.showScreen(getActivity(), ScreenUserChangePassword.class);
            } else if (id == R.id.about) {
                // When DebugLog is enabled, this row signs out of IMService instead of opening the
                // about screen.
                if (!DebugLog.isEnabled())
                    BaseScreen.showScreen(getActivity(), ScreenAbout.class);
                else {
                    IMService.getInstance().signOut();
                }
            } else if (id == R.id.optimize) {
                BaseScreen.showScreen(getActivity(), ScreenApplicationOptimization.class);
            } else if (id == R.id.logout) {
                ((ScreenHome) getActivity()).logout(-1, true);
            } else if (id == R.id.start_livestream) {
                // The start-stream screen is launched through the Activity, while the other two
                // intents below go through the Fragment's startActivity.
                Intent streamintent = new Intent(getActivity(), ScreenStartLiveStream.class);
                getActivity().startActivity(streamintent);
            } else if (id == R.id.view_livestream) {
                Intent streamintent = new Intent(getActivity(), ScreenLiveStreamList.class);
                startActivity(streamintent);
            } else if (id == R.id.file_mgr) {
                Intent intent = new Intent(getActivity(), ScreenRemoteFileManager.class);
                startActivity(intent);
            }
        }
    };
    
    @Override
    public boolean isEmpty() {
        // This tab always reports content, so callers never treat it as empty.
        return false;
    }
    
    @Override
    public void onTabHidden() {
        
    }
    
    @Override
    public void filter(String filterPtn) {
    
    }
    
    @Override
    public void refresh() {
        // The check covers calls made before onCreateView has built the card.
        if (contactCard != null) contactCard.detach();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        accountManager = UserAccount.getInstance();
        accountManager.addObserver(this);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout parameters from the container are not applied to
        // the root.
        View view = inflater.inflate(R.layout.screen_tab_more, null);
        
        View contactItem = view.findViewById(R.id.account_info_panel);
        contactItem.setOnClickListener(clickListener);
        
        // The card's three views are assigned before bindContact, which fills them from the
        // account snapshot.
        contactCard = new ContactBinder(requireActivity());
        contactCard.avatarView = contactItem.findViewById(R.id.contact_item_avatar);
        contactCard.nameView = contactItem.findViewById(R.id.contact_item_name);
        contactCard.detailView = contactItem.findViewById(R.id.contact_item_id);
        contactCard.bindContact(account);
        
        // The inspection row is wired only when the preference is non-empty, NgnProject.e() is
        // true and NgnProject.c() is false. In every other case the row and its divider are
        // hidden.
        if (!TextUtils.isEmpty(NotificationEngine.getInstance().getPreferences()
                .getString("XPERT_INSPECTION_SERVER", "")) &&
                NgnProject.e() && !NgnProject.c()) {
            view.findViewById(R.id.inspection).setOnClickListener(clickListener);
        } else {
            view.findViewById(R.id.inspection).setVisibility(View.GONE);
            view.findViewById(R.id.inspection_line).setVisibility(View.GONE);
        }
        // The recorded-videos row is wired only when both NgnProject.c() and NgnProject.r() return
        // false.
        if (!NgnProject.c() && !NgnProject.r()) {
            view.findViewById(R.id.recorded_videos).setOnClickListener(clickListener);
        } else {
            view.findViewById(R.id.recorded_videos).setVisibility(View.GONE);
            view.findViewById(R.id.recorded_videos_line).setVisibility(View.GONE);
        }
        view.findViewById(R.id.setting).setOnClickListener(clickListener);
        // Password change is offered only when NgnProject.s() and NgnProject.c() are false and the
        // account is not managed.
        if (!NgnProject.s() && !NgnProject.c() && !UserAccount.getInstance().isManagedAccount()) {
            view.findViewById(R.id.password_mgr).setOnClickListener(clickListener);
        } else {
            view.findViewById(R.id.password_mgr).setVisibility(View.GONE);
            view.findViewById(R.id.password_mgr_line).setVisibility(View.GONE);
        }
        
        ImageView fileMgrIc = view.findViewById(R.id.ic_file_mgr);
        // Uses container's context, so this assumes a non-null container.
        fileMgrIc.setColorFilter(ContextCompat.getColor(container.getContext(), R.color.app_main_color));
        view.findViewById(R.id.file_mgr).setOnClickListener(clickListener);
        // The file-manager row and its divider are visible only for a managed account with a
        // non-empty file server. For example, a managed account with an empty server keeps both
        // hidden, although the click listener is still set.
        view.findViewById(R.id.file_mgr).setVisibility(UserAccount.getInstance().isManagedAccount() && !TextUtils.isEmpty(UserAccount.getInstance().getFileServer()) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.file_mgr_line).setVisibility(UserAccount.getInstance().isManagedAccount() && !TextUtils.isEmpty(UserAccount.getInstance().getFileServer()) ? View.VISIBLE : View.GONE);
        
        view.findViewById(R.id.about).setOnClickListener(clickListener);
        view.findViewById(R.id.optimize).setOnClickListener(clickListener);
        view.findViewById(R.id.optimize).setVisibility(NgnProject.t()? View.VISIBLE : View.GONE);
        View logoutview = view.findViewById(R.id.logout);
        // When NgnProject.o() is true, the logout row and both of its dividers are hidden and no
        // click handler is set.
        if (NgnProject.o()) {
            logoutview.setVisibility(View.GONE);
            view.findViewById(R.id.logout_line1).setVisibility(View.GONE);
            view.findViewById(R.id.logout_line2).setVisibility(View.GONE);
        } else logoutview.setOnClickListener(clickListener);
        view.findViewById(R.id.start_livestream).setOnClickListener(clickListener);
        View viewStream = view.findViewById(R.id.view_livestream);
        viewStream.setOnClickListener(clickListener);
        // The view-stream row always gets the listener, but it is hidden when NgnProject.e() is
        // true.
        if (NgnProject.e()) {
            viewStream.setVisibility(View.GONE);
        }
        return view;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops UserAccount notifications, so update() is no longer triggered after this point.
        accountManager.deleteObserver(this);
        contactCard.onContactChanged(account);
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    
    @Override
    public void update(Observable o, final Object arg) {
        final Activity activity = getActivity();
        // Notifications may arrive off the UI thread, so card work is posted with runOnUiThread,
        // and only while the Activity is not finished.
        if (!NotificationEngine.isActivityFinished(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The card first gets the old account snapshot, then the fresh account info is
                    // read and bound. The notification argument is ignored.
                    contactCard.onContactChanged(account);
                    account = accountManager.getAccountInfo();
                    contactCard.bindContact(account);
                }
            });
        }
    }
}
