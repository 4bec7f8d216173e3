/*
 * Keeps a floating chathead in a system overlay window. On click it swaps the chathead for a
 * tabbed panel whose three pages are built from the children of a tab host layout: a plain page, a
 * page whose button launches the Google search app, and a grid of launcher apps. Choosing that
 * button or an app, or touching outside the panel, removes the panel and re-adds the chathead.
 * Only one of the two views is meant to be attached at a time, and onDestroy removes whichever one
 * still is. The chathead and trash view receive the same layoutParams object, which is also used
 * each time the chathead is re-added.
 */
package com.pelnerio.norlevan.chatheadbased;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.chatheadbased.view.ChatheadTrashView;
import com.pelnerio.norlevan.chatheadbased.view.ChatheadView;

import java.util.List;

public class ChatheadService extends Service implements ChatheadView.OnChatheadClickListener {

    private Context context;
    private ChatheadView chathead;
    /**
     * Built in onCreate and shared with the trash view and the chathead, so the position and
     * gravity it holds at re-add time decide where the chathead reappears.
     */
    WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private ChatheadTrashView trashView;

    /**
     * Page numbers match tab indexes, because showTabHost calls buildPage with the loop index i
     * for tab i.
     */
    final int pagePlain = 0;
    final int pageVoiceInput = 1;
    final int pageAppGrid = 2;

    private LayoutInflater inflater;
    private View tabHostView;

    /**
     * Fills the content child of one tab according to its index and returns that same view for
     * indexes 0 to 2, or null for any other index. Pages 1 and 2 inflate into pageView, so those
     * children must be ViewGroups.
     */
    private View buildPage(View pageView, int number) {
        if (number == pagePlain) {
            //ignore pre-declared layout in this case
            return pageView;
        } else if (number == pageVoiceInput) {
            inflater.inflate(R.layout.view_floating_voice_input, (ViewGroup) pageView);

            Button button = (Button) pageView.findViewById(R.id.floating_button_google_now);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // getLaunchIntentForPackage returns null when the package is absent or has no
                    // launch activity, and then nothing starts. The panel still closes.
                    final Intent googleNow = getPackageManager().getLaunchIntentForPackage("com.google.android.googlequicksearchbox");
                    if (googleNow != null) startActivity(googleNow);

                    // The panel is removed before the chathead is added back, which keeps a single
                    // overlay on screen.
                    windowManager.removeView(tabHostView);
                    windowManager.addView(chathead, layoutParams);
                }
            });
            return pageView;
        } else if (number == pageAppGrid) {
            inflater.inflate(R.layout.view_floating_grid_apps, (ViewGroup) pageView);
            GridView grid = (GridView) pageView.findViewById(R.id.grid_apps);
            grid.setAdapter(new AppGridAdapter(this));
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView parent, View child, int position, long id) {

                    // Grid items are the ResolveInfo objects returned by queryLaunchableApps.
                    ResolveInfo app = (ResolveInfo) parent.getItemAtPosition(position);

                    Intent appStart = getPackageManager()
                            .getLaunchIntentForPackage(app.activityInfo.packageName);
                    startActivity(appStart);

                    windowManager.removeView(tabHostView);
                    windowManager.addView(chathead, layoutParams);


                }
            });

            return pageView;
        }//case third tab

        return null;
    }

    /**
     * Caches the icon and label lookups for a grid cell, so a recycled cell skips findViewById.
     */
    private class AppItemHolder {
        ImageView iconView;
        TextView labelView;
    }

    /**
     * The app list is queried once, when the adapter is constructed. showTabHost builds a new
     * adapter each time the panel opens, so the list is refreshed on every opening.
     */
    private class AppGridAdapter extends BaseAdapter {

        LayoutInflater inflater;
        List apps;

        public AppGridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            apps = queryLaunchableApps();
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so an id is only meaningful for the current list
            // order.
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {

            AppItemHolder holder;

            // A cell is inflated only when the grid has no recycled view to offer. Otherwise the
            // holder stored in the view's tag is reused.
            if (v == null) {
                v = inflater.inflate(R.layout.view_floating_grid_item,
                        null);
                holder = new AppItemHolder();
                holder.iconView = (ImageView) v.findViewById(R.id.ic);
                holder.labelView = (TextView) v.findViewById(R.id.lb);
                v.setTag(holder);
            } else {
                holder = (AppItemHolder) v.getTag();
            }

            ResolveInfo app = (ResolveInfo) getItem(position);

            // The icon and label are loaded through the package manager on every bind, including
            // for recycled cells.
            holder.iconView.setImageDrawable(app.loadIcon(getPackageManager()));
            holder.labelView.setText(app.activityInfo.loadLabel(getPackageManager()));

            return v;
        }

    }

    /**
     * Returns every activity that handles ACTION_MAIN with CATEGORY_LAUNCHER, which is the set of
     * apps a home screen lists. The flags value is 0.
     */
    private List queryLaunchableApps() {
        PackageManager pm = getPackageManager();

        Intent appsListIntent = new Intent(Intent.ACTION_MAIN);
        appsListIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        return pm.queryIntentActivities(appsListIntent, 0);
    }

    @Override
    public void onChatheadClick(ChatheadView chatheadView) {
        // The chathead is detached first, so the panel opened next is the only overlay.
        windowManager.removeView(chathead);
        showTabHost();
    }

    /**
     * There is no tabhost for View, here it is.
     * bit complicated to get the view list since there is no method to get list,
     * as in Activity layout scenario.
     * for this reason some inner methods has been called.
     */
    public void showTabHost() {

        // Each call inflates a fresh panel and overwrites tabHostView, which the close handlers
        // and onDestroy then remove.
        tabHostView = inflater.inflate(R.layout.floating_tab_host, null);
        final TabHost host = (TabHost) tabHostView.findViewById(android.R.id.tabhost);
        host.setup();

        TabWidget tabWidget = host.getTabWidget();
        ViewGroup contentView = host.getTabContentView();

        // The number of tabs comes from the tabs declared in the layout. Their TextViews supply
        // the tag and text for the real tab specs.
        int NUM_TAB = tabWidget.getTabCount();
        final TextView[] tabs = new TextView[NUM_TAB];

        // The declared tab views are copied out before removeAllViews empties the widget, because
        // after that they can no longer be reached by index.
        for (int i = 0; i < tabWidget.getTabCount(); ++i) {
            tabs[i] = (TextView) tabWidget.getChildTabViewAt(i);
        }

        // create tabs
        tabWidget.removeAllViews();

        // All declared content children start hidden, so only the page the TabHost selects becomes
        // visible.
        for (int i = 0; i < contentView.getChildCount(); ++i) {
            View child = contentView.getChildAt(i);
            child.setVisibility(View.GONE);
        }

        for (int i = 0; i < NUM_TAB; i++) {

            final TextView tab = tabs[i];

            // Content child i is paired with tab i, so the layout needs at least as many content
            // children as declared tabs.
            final View page = buildPage(contentView.getChildAt(i), i);

            // The declared tab's tag becomes the spec tag, so each declared tab needs a String
            // tag.
            TabHost.TabSpec spec = host.newTabSpec((String) tab.getTag());

            spec.setContent(new TabHost.TabContentFactory() {
                @Override
                public View createTabContent(String tag) {
                    return page;
                }
            });

            if (tab.getBackground() == null) {
                spec.setIndicator(tab.getText(), getResources().getDrawable(R.mipmap.ic_launcher));
            } else {
                spec.setIndicator(tab.getText(), getResources().getDrawable(R.mipmap.ic_launcher));
            }
            host.addTab(spec);
        }

        // The panel spans the full width, wraps its height and, unlike the chathead, is not marked
        // FLAG_NOT_FOCUSABLE.
        final WindowManager.LayoutParams tabParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.CENTER;


        tabHostView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only ACTION_DOWN is handled. A press inside the host's bounds is consumed, and a
                // press outside them closes the panel and returns false.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    // The inequalities are strict, so a press exactly on the host's edge counts as
                    // outside and closes the panel.
                    if (motionEvent.getX() > host.getLeft() && motionEvent.getY() > host.getTop()
                            && motionEvent.getX() < (host.getLeft() + host.getWidth())
                            && motionEvent.getY() < (host.getTop() + host.getHeight())) {
                        return true;
                    }
                    windowManager.removeView(tabHostView);
                    windowManager.addView(chathead, layoutParams);
                }
                return false;
            }
        });
        windowManager.addView(tabHostView, tabParams);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        // The window manager, inflater and layoutParams must exist before the chathead, the trash
        // view and showTabHost use them.
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        inflater = LayoutInflater.from(this);
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);


        // The trash view is built first because the ChatheadView constructor takes it.
        trashView = new ChatheadTrashView(context, windowManager, layoutParams);
        chathead = new ChatheadView(context, trashView, windowManager, layoutParams);
        chathead.setOnChatheadClickListener(this);

        // Gravity is assigned twice and the later LEFT | TOP wins. So x = 0 and y = 100 are
        // offsets from the top-left corner, placing the chathead 0 px from the left and 100 px
        // from the top.
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        layoutParams.x = 0;
        layoutParams.y = 100;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        windowManager.addView(chathead, layoutParams);

        chathead.getChatheadImageView().setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_launcher));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Whichever of the chathead and the tab panel is still attached is removed from the
        // window manager.
        if (chathead != null && chathead.getWindowToken() != null) windowManager.removeView(chathead);
        // getWindowToken is non-null only while a view is attached. Calling removeView on a
        // detached view throws, so each view is checked before removal.
        if (tabHostView != null && tabHostView.getWindowToken() != null) windowManager.removeView(tabHostView);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not used
        return null;
    }

    /**
     * START_STICKY asks the system to recreate the service after it kills it, which runs onCreate
     * again and re-adds the chathead.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
