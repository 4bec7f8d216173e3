/*
 * Loads a CSI task list from the inspection server, or replays the cached copy when there is no
 * network, and shows it as one tab per non-empty category. onResume shows a blocking progress
 * dialog and calls loadInspectionData; the JSON goes through parseCategories, parseGroups and
 * parseTasks into categoryMap, and setupPagers then rebuilds every fragment and tab from that map.
 * Choosing a company swaps assignedFragment into the inspectionList container to list its tasks,
 * and back removes it again. Choosing a task opens WebViewActivity, either on the server's page
 * or, when offline, on a loopback file server that onCreate starts and onDestroy stops.
 */
package com.pelnerio.norlevan.screen;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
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
import com.pelnerio.norlevan.service.LocalFileServer;

import app.net.AppSetup;
import app.notification.AppContext;
import app.notification.NotificationEngine;
import app.util.NetworkUtils;
import app.util.WebCacheInterface;

import listener.ApiCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.norlevan.ngn.utils.AppLog;
import org.norlevan.ngn.utils.StringUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen's state (categoryMap, selectedGroup, the fragments, the server fields) is rebuilt on
 * every load, and only the main thread touches it through lifecycle and network callbacks.
 */
public class ScreenInspectionForCSI extends BaseScreen {

    /**
     * Handles taps in any category list: a company opens its task list in the assigned pane, and a
     * task opens the web view online or offline.
     */
    private final InspectionListAdapter.InspectionListener itemListener = new InspectionListAdapter.InspectionListener() {
        @Override
        public void onCompanySelected(CompanyItem group) {
            // selectedGroup is set before the transaction so that onViewReady for the assigned
            // fragment can read it if the fragment is created by this commit.
            selectedGroup = group;
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.inspectionList, assignedFragment)
                    .commit();

            // commit() runs asynchronously, so on a first selection the fragment is usually not
            // added yet and the assigned branch of onViewReady fills it instead; this branch
            // covers a fragment that is already attached.
            if(assignedFragment.isAdded()) {
                // An "all entries" group, built in onPageSelected, lists every task of its
                // category flattened across companies instead of a single company's tasks.
                if (selectedGroup.isAllEntry) {
                    // Show every task of the category
                    List<InspectionItem> items = getCategoryItems(selectedGroup.category);
                    assignedFragment.setItems(items);
                } else {
                    assignedFragment.setItems(selectedGroup.inspections);
                }

                assignedFragment.setItemListener(itemListener);
            }
        }

        @Override
        public void onInspectionSelected(InspectionItem item) {
            onItemOnlineClick(item);
        }

        @Override
        public void onInspectionOfflineOpen(InspectionItem item) {
            onItemOfflineClick(item);
        }
    };

    /**
     * Each fragment reports here once its view exists, and only then receives its data, because
     * the fragments are created in setupPagers before they have views.
     */
    private InspectionFragment.InspectionListener fragmentListener = new InspectionFragment.InspectionListener() {
        @Override
        public void onViewReady(InspectionFragment.InspectionFragmentType type) {
            // Fragment is initialized
            if (type == InspectionFragment.InspectionFragmentType.building) {
                buildingItems = getCategoryItems("shipbuilding");
                buildingFragment.showResults("shipbuilding", (List) categoryMap.get("shipbuilding"), buildingItems.size());
                buildingFragment.setItemListener(itemListener);
            }
            else if (type == InspectionFragment.InspectionFragmentType.shipping) {
                shippingItems = getCategoryItems("shipping");
                shippingFragment.showResults("shipping", (List) categoryMap.get("shipping"), shippingItems.size());
                shippingFragment.setItemListener(itemListener);
            } else if (type == InspectionFragment.InspectionFragmentType.equipment) {
                equipmentItems = getCategoryItems("shipequipment");
                equipmentFragment.showResults("shipequipment", (List) categoryMap.get("shipequipment"), equipmentItems.size());
                equipmentFragment.setItemListener(itemListener);
            } else if (type == InspectionFragment.InspectionFragmentType.demo) {
                demoItems = getCategoryItems("demoInsp");
                demoFragment.showResults("demoInsp", (List) categoryMap.get("demoInsp"), demoItems.size());
                demoFragment.setItemListener(itemListener);
            } else if (type == InspectionFragment.InspectionFragmentType.assigned) {
                // The assigned pane makes the container visible, turns off pull-to-refresh and
                // shows search; selectedGroup is non-null here because both paths that add this
                // fragment set it first.
                findViewById(R.id.inspectionList).setVisibility(View.VISIBLE);
                assignedFragment.disableRefresh();
                assignedFragment.showSearch();

                // Same choice as in onCompanySelected: a whole category for an "all entries"
                // group, otherwise one company's tasks.
                if(selectedGroup.isAllEntry) {
                    // Show every task of the category
                    List<InspectionItem> items = getCategoryItems(selectedGroup.category);
                    assignedFragment.setItems(items);
                } else {
                    assignedFragment.setItems(selectedGroup.inspections);
                }

                assignedFragment.setItemListener(itemListener);
            }
        }

        // A refresh from any tab reloads everything, which replaces categoryMap and recreates all
        // pager fragments.
        @Override
        public void onRefreshRequested(InspectionFragment.InspectionFragmentType type) {
            loadInspectionData();
        }
    };

    /**
     * Category key to List of CompanyItem, in the order the categories appear in the response; a
     * new map replaces it on each parse.
     */
    private Map categoryMap;
    private String serverUrl;
    /**
     * Created empty on the first back press and pushed into the assigned fragment to clear its
     * list.
     */
    private List assignedItems;
    private List shippingItems;
    private List<InspectionItem> demoItems;
    private List<InspectionItem> buildingItems;
    private List<InspectionItem> equipmentItems;

    private InspectionFragment assignedFragment;
    private InspectionFragment shippingFragment;
    private InspectionFragment demoFragment;
    private InspectionFragment buildingFragment;
    private InspectionFragment equipmentFragment;
    /**
     * Non-null exactly while the assigned pane is open; onBackPressed uses it to decide between
     * closing the pane and leaving the screen.
     */
    private CompanyItem selectedGroup;
    /**
     * Guards start and stop so the local server is started at most once and stopped only when
     * running.
     */
    private boolean serverRunning = false;
    private LocalFileServer webServer;
    /**
     * Port the local server was asked to bind; offline URLs in openWebView use it, and it stays 0
     * until a start is attempted.
     */
    private int serverPort = 0;
    /**
     * Kept so each setupPagers call can unregister the previous callback before registering a new
     * one, avoiding duplicate page handlers after reloads.
     */
    private ViewPager2.OnPageChangeCallback pageChangeCallback;

    /**
     * Flattens all companies of one category into a single list in company order; a missing
     * category gives an empty list. For example, companies with 3 and 2 tasks give 5 items.
     */
    private List<InspectionItem> getCategoryItems(String category) {
        List<InspectionItem> result = new ArrayList<>();
        List<CompanyItem> groups = (List<CompanyItem>) categoryMap.get(category);

        if(groups != null) {
            for(CompanyItem item: groups) {
                List<InspectionItem> items = item.inspections;
                result.addAll(items);
            }
        }

        return result;
    }

    /**
     * Every object must have "id", "name", "total" and "task"; a missing key throws and ends the
     * whole parse in parseCategories. itemCount comes from "total" as sent, not from the number of
     * parsed tasks.
     */
    private List<CompanyItem> parseGroups(JSONArray array, String category) throws JSONException {
        List<CompanyItem> result = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CompanyItem item = new CompanyItem();
            item.category = category;
            item.companyId = object.getInt("id");
            item.companyName = object.getString("name");
            item.itemCount = object.getInt("total");
            // The company name is passed down so each task can show which company it belongs to.
            item.inspections = parseTasks(object.getJSONArray("task"), item.companyName);
            result.add(item);
        }

        return result;
    }

    /**
     * All six keys are required per task, and every parsed task is marked as Working.
     */
    private List<InspectionItem> parseTasks(JSONArray array, String company) throws JSONException {
        List<InspectionItem> result = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            InspectionItem item = new InspectionItem();
            item.company = company;
            item.recordId = object.getLong("recid");
            item.name = object.getString("name");
            item.task = object.getString("task");
            item.progress = object.getInt("progress");
            item.time = object.getLong("time");
            item.version = object.getLong("ver");
            item.type = InspectionItem.InspectionType.Working;
            result.add(item);
        }

        return result;
    }

    /**
     * Called after every parse, so it recreates all five fragments each time. Tabs are added in a
     * fixed order (building, shipping, equipment, demo) no matter the map order, and only for
     * categories with at least one company. assignedFragment is never a tab; it lives in the
     * inspectionList container.
     */
    private void setupPagers() {
        ViewPager2 viewPager = findViewById(R.id.viewpager);

        buildingFragment = new InspectionFragment(getApplicationContext());
        shippingFragment = new InspectionFragment(getApplicationContext());
        equipmentFragment = new InspectionFragment(getApplicationContext());
        demoFragment = new InspectionFragment(getApplicationContext());
        assignedFragment = new InspectionFragment(getApplicationContext());
        // The assigned fragment gets its type and listener here because no tab branch below
        // configures it.
        assignedFragment.setType(InspectionFragment.InspectionFragmentType.assigned);
        assignedFragment.setListener(fragmentListener);

        ScreenInspectionNew.TabPagerAdapter tabAdapter = new ScreenInspectionNew.TabPagerAdapter(getSupportFragmentManager(), new Lifecycle() {
            @Override
            public void addObserver(LifecycleObserver observer) {

            }

            @Override
            public void removeObserver(LifecycleObserver observer) {

            }

            @Override
            public State getCurrentState() {
                return null;
            }
        });


        if (categoryMap.get("shipbuilding") != null && ((List)categoryMap.get("shipbuilding")).size() > 0) {
            tabAdapter.addFragment(buildingFragment, getString(R.string.str_building));
            buildingFragment.setType(InspectionFragment.InspectionFragmentType.building);
            buildingFragment.setListener(fragmentListener);
            // These fragments were just constructed, so this is false until the pager attaches
            // them; onViewReady then supplies the items.
            if(buildingFragment.isAdded()) {
                buildingFragment.setItems(getCategoryItems("shipbuilding"));
            }
        }

        if (categoryMap.get("shipping") != null && ((List)categoryMap.get("shipping")).size() > 0) {
            tabAdapter.addFragment(shippingFragment, getString(R.string.str_operator));
            shippingFragment.setType(InspectionFragment.InspectionFragmentType.shipping);
            shippingFragment.setListener(fragmentListener);
            if(shippingFragment.isAdded()) {
                shippingFragment.setItems(getCategoryItems("shipping"));
            }
        }

        if (categoryMap.get("shipequipment") != null && ((List)categoryMap.get("shipequipment")).size() > 0) {
            tabAdapter.addFragment(equipmentFragment, getString(R.string.str_equipment));
            equipmentFragment.setType(InspectionFragment.InspectionFragmentType.equipment);
            equipmentFragment.setListener(fragmentListener);
            if(equipmentFragment.isAdded()) {
                equipmentFragment.setItems(getCategoryItems("shipequipment"));
            }
        }

        if (categoryMap.get("demoInsp") != null && ((List)categoryMap.get("demoInsp")).size() > 0) {
            tabAdapter.addFragment(demoFragment, getString(R.string.str_demo));
            demoFragment.setType(InspectionFragment.InspectionFragmentType.demo);
            demoFragment.setListener(fragmentListener);
            if(demoFragment.isAdded()) {
                demoFragment.setItems(getCategoryItems("demoInsp"));
            }
        }

        // The adapter is set before the page callback is registered and before the mediator
        // attaches, since both read pages from the pager.
        viewPager.setAdapter(tabAdapter);
        if (pageChangeCallback != null) {
            viewPager.unregisterOnPageChangeCallback(pageChangeCallback);
        }
        pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // The adapter's fragment for the position is used only to read its type; only the
                // shipping tab reacts to selection.
                InspectionFragment currentFragment = (InspectionFragment)tabAdapter.createFragment(position);
                if(currentFragment.getType() == InspectionFragment.InspectionFragmentType.shipping) {
                    // Selecting the shipping tab opens the assigned pane with a synthetic group
                    // covering every shipping task, not one company.
                    selectedGroup = new CompanyItem(true);
                    selectedGroup.category = "shipping";
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.inspectionList, assignedFragment)
                            .commit();
                }
            }
        };
        viewPager.registerOnPageChangeCallback(pageChangeCallback);

        TabLayout tabLayout = findViewById(R.id.tabs);
        // The mediator labels each tab with the adapter's title for the same position via
        // configureTab.
        TabLayoutMediator mediator =
                new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> ScreenInspectionForCSI.configureTab(tabAdapter, tab, position));
        mediator.attach();
    }

    private static void configureTab(ScreenInspectionNew.TabPagerAdapter tabAdapter, TabLayout.Tab tab, int position) {
        String title = tabAdapter.getTitle(position);
        tab.setText(title);
    }

    /**
     * Both paths end by dismissing mScreenDialog, which onResume must have set before this runs.
     */
    private void loadInspectionData() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            // Without network the last response saved by onResponse is replayed from the cache
            // under the engine's cache key; if it is not valid JSON the exception is printed
            // and the progress dialog is closed.
            String data = WebCacheInterface.readData(getEngine().getCacheKey());

            try {
                JSONArray jsonArray = new JSONArray(data);
                parseCategories(jsonArray);
                // On success the dialog is dismissed after parsing; the network path dismisses in
                // both onError and onResponse instead.
                mScreenDialog.dismiss();
            } catch (JSONException e) {
                e.printStackTrace();
                mScreenDialog.dismiss();
            }

            return;
        }

        // Runs only on the network path, before the task list request is sent.
        WebCacheInterface.downloadInspectionPackMd5(serverUrl);

        // The request posts a JSON body whose "x" names the csiTaskList action and whose "secret"
        // carries the access token.
        String url = serverUrl + "/api.php?";
        String token = NotificationEngine.getInstance().getAccessToken();
        JSONObject jsonData = new JSONObject();

        try {
            jsonData.put("x", "csiTaskList");
            jsonData.put("secret", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e("inspection", "@loadInspectionData4CSI requestJsonData = " + jsonData.optString("x"));

        JSONObject requestJsonData = jsonData;
        // Callbacks return early once the activity is finishing so they don't touch a closing
        // screen; both dismiss the dialog.
        AppSetup.createQuery(url).addJsonBody(requestJsonData).build().getAsJSONObject(new ApiCallback() {
            @Override
            public void onError(ANError anError) {
                if (isFinishing()) {
                    return;
                }
                mScreenDialog.dismiss();
                Log.e("inspection", "@onError " + anError.getErrorDetail() + " code = " + anError.getErrorCode() + "\n" + anError.getErrorBody());
            }

            @Override
            public void onResponse(JSONObject resultJson) {
                if (isFinishing()) {
                    return;
                }
                mScreenDialog.dismiss();
                Log.e("inspection", "@onResponse response = " + resultJson);
                try {
                    int responseStatus = resultJson.getInt("c");
                    // Only status 0 is parsed and cached, so the offline path always replays the
                    // last successful list; any other status leaves the current tabs as they were.
                    if (responseStatus == 0) {
                        JSONArray jsonArray = resultJson.getJSONArray("data");
                        parseCategories(jsonArray);
                        WebCacheInterface.saveData(getEngine().getCacheKey(), jsonArray.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A new map is built each time; a category without a "category" key is stored under an empty
     * key. setupPagers runs even after a JSONException, with whatever categories were parsed
     * before the failure.
     */
    private void parseCategories(JSONArray jsonArray) {
        try {
            categoryMap = new LinkedHashMap();

            for(int i = 0 ; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                String category = object.optString("category", "");
                List temp = parseGroups(object.getJSONArray("org"), category);
                categoryMap.put(category, temp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setupPagers();
    }

    private boolean startWebServer() {
        return startWebServerOnPort(0);
    }

    /**
     * Port 0 means pick a random port in 9000–9999 (nextInt(1000) gives 0–999). On failure a
     * random port is retried once on the next number, e.g. 9417 then 9418; the retry passes a
     * nonzero port, so it does not retry again.
     */
    private boolean startWebServerOnPort(int inspectionServerPort) {
        if (serverRunning) {
            return false;
        }

        // The inspection pack is prepared before the server starts serving files from it.
        WebCacheInterface.prepareInspectionPack(this);
        // Only a randomly chosen port is retried, once, on the next port
        boolean recursive = (inspectionServerPort == 0);

        if (inspectionServerPort == 0) {
            int num = new Random().nextInt(1000) + 9000;
            inspectionServerPort = num;
        }

        try {
            // Files come from the "xpwk-pack" folder under the web pack directory, served only on
            // the loopback address.
            webServer = new LocalFileServer(this, AppContext.getWebPackDir() + "/xpwk-pack", "127.0.0.1", inspectionServerPort);
            serverPort = inspectionServerPort;
            webServer.start();
            serverRunning = true;
            AppLog.print("Android Web Server started: " + serverPort);
            return true;
        } catch (Exception e) {
            if (recursive) {
                startWebServerOnPort(inspectionServerPort + 1);
            }
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false without action when the server was never started or already stopped.
     */
    private boolean stopWebServer() {
        if (!serverRunning || webServer == null) {
            return false;
        }

        webServer.stop();
        serverRunning = false;
        AppLog.print("Android Web Server stopped");
        return true;
    }

    @Override
    public void onBackPressed() {
        // With the assigned pane open, back clears its list, removes the fragment, hides the
        // container and resets selectedGroup; the next back press leaves the screen.
        if(selectedGroup != null) {
            if (assignedItems == null) {
                assignedItems = new ArrayList();
            }

            assignedFragment.setItems(assignedItems);

            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(assignedFragment)
                    .commit();
            findViewById(R.id.inspectionList).setVisibility(View.GONE);
            selectedGroup = null;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The server base URL comes from preferences and is read once per activity instance; the
        // local server is also started once here.
        serverUrl = NotificationEngine.getInstance().getPreferences().getString("XPERT_INSPECTION_SERVER", "");
        setContentView(R.layout.inspection_screen);
        setTitle(R.string.inspection);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        startWebServer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.single_menu, menu);
        int currentButtonResourceId = R.id.menu1;
        menu.findItem(currentButtonResourceId).setIcon(2131231228);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        stopWebServer();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // menu1 is the single toolbar action and opens the barcode scanner.
        if (item.getItemId() == R.id.menu1) {
            openBarcodeScanner();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume shows a non-cancelable dialog and reloads the list; loadInspectionData
        // dismisses it on success, failure or offline replay.
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.processing));
        dialog.setCancelable(false);
        dialog.show();
        mScreenDialog = dialog;

        loadInspectionData();
    }

    public void onItemOfflineClick(InspectionItem item) {
        openWebView(item, true);
    }

    public void onItemOnlineClick(InspectionItem item) {
        openWebView(item, false);
    }

    /**
     * Builds the page query from server, token, task, version and language; only the server value
     * is URL-encoded. Offline mode is used when asked for or when there is no network, e.g. with
     * serverPort 9417 the page loads from the loopback server on port 9417 with offline=1 added.
     */
    public void openWebView(InspectionItem item, boolean offline) {
        Log.d("devtag", "Hello");
        String params = "server=" + StringUtil.urlEncode(serverUrl + "/api.php");
        params += "&token=" + NotificationEngine.getInstance().getAccessToken();
        params += "&task=" + item.task;
        params += "&ver=" + item.version;
        params += "&lang=" + getString(R.string.language_code);

        String webUrl = serverUrl + "/index.html?" + params;

        if (offline || !NetworkUtils.isNetworkAvailable(this)) {
            webUrl = "http://127.0.0.1:" + serverPort + "/index.html?" + params + "&offline=1";
        }

        Context context = getActivityContext();
        Intent intent = new Intent(context, WebViewActivity.class);
        // SINGLE_TOP makes an already-top WebViewActivity receive the new URL instead of stacking
        // another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("url", webUrl);
        intent.putExtra("title", item.name);

        context.startActivity(intent);
    }
}
