package com.pelnerio.norlevan.screen;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.androidnetworking.error.ANError;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.screen.fragment.InspectionFragment;
import com.pelnerio.norlevan.screen.ui.CompanyItem;
import com.pelnerio.norlevan.screen.ui.InspectionItem;
import com.pelnerio.norlevan.screen.ui.InspectionListAdapter;
import com.pelnerio.norlevan.screen.webview.WebViewActivity;

import org.json.JSONArray;
import org.norlevan.ngn.utils.AppLog;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.net.AppSetup;
import app.notification.NotificationEngine;
import listener.ApiCallback;

/**
 * The inspection tasks of the XPERT server in two tabs, the user's own and all of them
 * ({server}/api.php?secret=&get=my|all); a task opens in the web view. Started with a work order's
 * "taskId" (and "taskTitle"), it opens that task at once.
 */
public class ScreenInspectionNew extends BaseScreen {

    /** The pages of a tab layout: each fragment with its tab title, in the order added. */
    public static class TabPagerAdapter extends FragmentStateAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        public String getTitle(int position) {
            return titles.get(position);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public int getItemCount() {
            return fragments.size();
        }
    }

    private String inspectionServer;

    private final InspectionListAdapter.InspectionListener itemListener = new InspectionListAdapter.InspectionListener() {
        @Override
        public void onInspectionSelected(InspectionItem item) {
            openTask(item.task, item.code, item.name);
        }

        @Override
        public void onCompanySelected(CompanyItem item) {
        }

        @Override
        public void onInspectionOfflineOpen(InspectionItem item) {
            openTask(item.task, item.code, item.name);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inspection_screen);
        setTitle(R.string.inspection);
        inspectionServer = NotificationEngine.getInstance().getPreferences().getString("XPERT_INSPECTION_SERVER", "");

        TabPagerAdapter tabAdapter = new TabPagerAdapter(getSupportFragmentManager(), getLifecycle());
        tabAdapter.addFragment(createTab("my"), getString(R.string.label_myinspections));
        tabAdapter.addFragment(createTab("all"), getString(R.string.label_allinspections));
        ViewPager2 viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(tabAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(tabAdapter.getTitle(position))).attach();

        String taskId = getIntent().getStringExtra("taskId");
        if (!TextUtils.isEmpty(taskId)) {
            openTask(taskId, null, getIntent().getStringExtra("taskTitle"));
        }
    }

    private InspectionFragment createTab(final String which) {
        final InspectionFragment fragment = new InspectionFragment(getApplicationContext());
        fragment.setItemListener(itemListener);
        fragment.setListener(new InspectionFragment.InspectionListener() {
            @Override
            public void onViewReady(InspectionFragment.InspectionFragmentType type) {
                fragment.showSearch();
                loadTasks(fragment, which);
            }

            @Override
            public void onRefreshRequested(InspectionFragment.InspectionFragmentType type) {
                loadTasks(fragment, which);
            }
        });
        return fragment;
    }

    /** Asks the server for the tasks ("my" or "all") and shows them in the fragment. */
    private void loadTasks(final InspectionFragment fragment, String which) {
        String token = NotificationEngine.getInstance().getAccessToken();
        if (TextUtils.isEmpty(inspectionServer) || TextUtils.isEmpty(token)) {
            return;
        }
        String url = inspectionServer + "/api.php?secret=" + token + "&get=" + which;
        AppSetup.createKeyParams(url).build().getAsJSONObject(new ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                if (isFinishing() || response.optInt("c", -1) != 0) {
                    return;
                }
                List<InspectionItem> items = new ArrayList<>();
                JSONArray array = response.optJSONArray("d");
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject task = array.optJSONObject(i);
                    if (task == null) {
                        continue;
                    }
                    InspectionItem item = new InspectionItem();
                    item.code = task.optString("code", "");
                    item.task = task.optString("task", "");
                    item.name = task.optString("name", "");
                    item.time = task.optLong("time", 0);
                    item.type = InspectionItem.InspectionType.Working;
                    items.add(item);
                }
                fragment.setItems(items);
            }

            @Override
            public void onError(ANError error) {
                AppLog.info("ScreenInspectionNew load failed: " + error.getErrorDetail());
            }
        });
    }

    /** Opens a task (or, without a task id, a code) of the inspection server in the web view. */
    private void openTask(String task, String code, String title) {
        String params;
        if (!TextUtils.isEmpty(task)) {
            params = "task=" + task;
        } else if (!TextUtils.isEmpty(code)) {
            params = "code=" + code;
        } else {
            return;
        }
        params += "&server=" + inspectionServer + "/api.php";
        params += "&token=" + NotificationEngine.getInstance().getAccessToken();
        params += "&lang=" + getString(R.string.language_code);
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("url", inspectionServer + "/index.html?" + params);
        intent.putExtra("title", title);
        startActivity(intent);
    }
}
