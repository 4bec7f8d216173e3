/*
 * RecyclerView adapter with two modes: a company picker and an inspection list. In company mode,
 * row 0 is a synthetic "all" entry followed by each company; in inspection mode, rows come from
 * filteredItems, a search-filtered copy of allItems. Row taps go to the InspectionListener, which
 * opens the item online or offline depending on network state and cache. When offline mode is
 * enabled, unfinished rows that are not cached get a download link; it fetches the inspection,
 * caches it by task and rebinds the row, which then shows an offline-view link.
 */
package com.pelnerio.norlevan.screen.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.screen.webview.WebAppInterface;
import app.util.DateFormatter;
import app.util.NetworkUtils;
import app.util.WebCacheInterface;
import app.net.AppSetup;
import listener.ApiCallback;
import app.notification.NotificationEngine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.NgnProject;

public class InspectionListAdapter extends RecyclerView.Adapter
{
    private Context context;
    private List<InspectionItem> filteredItems;
    private List<InspectionItem> allItems;
    private List<CompanyItem> companies;
    /**
     * serverUrl and token are read once in the constructor and used by download requests;
     * companyToken is copied into the "all" entry.
     */
    private String serverUrl, token, companyToken  = "";
    /**
     * Decides both the holder type in onCreateViewHolder and the binding path in onBindViewHolder.
     */
    private boolean companyMode = false;
    private int companyIndex;
    private InspectionListener listener;


    /**
     * onCompanySelected also receives the synthetic "all" item; onInspectionOfflineOpen fires for
     * the offline link and for taps on a CCS build without network.
     */
    public interface InspectionListener { void onInspectionSelected(InspectionItem item); void onCompanySelected(CompanyItem item); void onInspectionOfflineOpen(InspectionItem item);}


    public InspectionListAdapter(Context context)
    {
        this.context = context;
        filteredItems = new ArrayList<>();
        allItems = new ArrayList<>();
        // Read once here, so later preference changes are not seen by this adapter.
        serverUrl = NotificationEngine.getInstance().getPreferences().getString("XPERT_INSPECTION_SERVER",  "");
        token = NotificationEngine.getInstance().getAccessToken();
    }

    /**
     * Posts the JSON body to api, tagged with the task id. On success it saves {"program":
     * response} under item.task, then rebinds the row so that hasData(item.task) now shows the
     * offline link.
     */
    private void downloadInspection(String api, final InspectionItem item, JSONObject inspection, final int position)
    {
        AppSetup.createQuery(api).addJsonBody(inspection).setTag(item.task).setPriority(Priority.MEDIUM).build().getAsJSONObject(new ApiCallback()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                try {
                    JSONObject data = new JSONObject();
                    data.put("program", response);
                    Log.d("console", "Download TaskId:" + item.task);
                    WebCacheInterface.saveData(item.task, data.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                notifyItemChanged(position);
            }
            @Override
            public void onError(ANError error) {}
        });
    }

    /**
     * Case-insensitive substring match on the name. Empty or null text restores the full
     * list.
     */
    public void filter(String filterText)
    {
        filteredItems.clear();
        if (TextUtils.isEmpty(filterText)) {
            filteredItems.addAll(allItems);
        } else {
            // Lowercased once for the comparison, so "Hull" matches "Main hull survey".
            filterText = filterText.toLowerCase();
            for (InspectionItem item : allItems) {
                // A null name on any item throws here.
                if (item.name.toLowerCase().contains(filterText)) {
                    filteredItems.add(item);
                }
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        // Company mode adds one row for the "all" entry, but only when at least one company
        // exists: 3 companies give 4 rows, and 0 give 0.
        if (companyMode)
        {
            int count = companies.size();
            if (count == 0) return 0;

            return count + 1;
        }
        else
        {
            return filteredItems.size();
        }
    }

    /**
     * Switches to company mode, and a null company list becomes empty. allItemsCount is kept in
     * companyIndex.
     */
    public void showCompanies(String companyToken, List<CompanyItem> companies, int allItemsCount)
    {
        companyMode = true;
        this.companyToken = companyToken;
        this.companies = companies;
        if (this.companies == null) {
            this.companies = new ArrayList<>();
        }
        this.companyIndex = allItemsCount;
        notifyDataSetChanged();
    }

    public void setInspections(List<InspectionItem> inspections)
    {
        // Replaces the contents of allItems. filteredItems gets its own copy, which filter()
        // then clears and refills.
        allItems.clear();
        allItems.addAll(inspections);
        this.filteredItems = new ArrayList<>(inspections);
        notifyDataSetChanged();
    }

    public void setListener(InspectionListener listener) {
        this.listener = listener;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position)
    {
        if (companyMode)
        {
            // Row 0 maps to -1, the "all" entry; row 3 maps to companies.get(2).
            int companyPosition = position - 1;
            CompanyViewHolder holder = (CompanyViewHolder)viewHolder;
            String companyName;
            final CompanyItem item;

            if ( companyPosition == -1 ) {
                // A fresh "all" item is built on each bind.
                item = new CompanyItem(true);
                // The "all" entry carries only the company token, so its code and category are the only
                // fields set besides isAllEntry.
                item.companyCode = companyToken;
                item.category = companyToken;
                companyName = context.getString(R.string.label_allinspections);
            }  else {
                item = companies.get(companyPosition);
                companyName = item.companyName;
            }

            holder.nameView.setText(companyName);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCompanySelected(item);
                    }
                }
            });
        }
        else
        {
            final InspectionViewHolder holder = (InspectionViewHolder)viewHolder;

            // Indexes filteredItems, which matches getItemCount in this mode.
            final InspectionItem item = filteredItems.get(position);
            holder.positionView.setVisibility(NgnProject.isSgBuild ? View.VISIBLE:View.GONE);

            if(NgnProject.isSgBuild){
                holder.positionView.setText(position >= 0 ? String.valueOf(position + 1) : "");
            }

            if(WebAppInterface.IsInspectionItemCached(item.code)){
                holder.statusView.setText(R.string.string_undone);
            }else{
                holder.statusView.setText("");
            }

            holder.titleView.setText(item.name);
            holder.titleView.setContentDescription(item.name);
            holder.valueView.setText(DateFormatter.formatRelativeDateMillis(item.time * 1000L));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {

                        // A CCS build without network opens offline. Otherwise a tap opens online
                        // when there is network or a cached copy, and does nothing when there is
                        // neither.
                        if (NgnProject.isCcsBuild() && !NetworkUtils.checkNetworkAvailable(context, false)) {
                            listener.onInspectionOfflineOpen(item);
                        }else if (NetworkUtils.isNetworkAvailable(context) || WebCacheInterface.hasData(item.task)) {
                            listener.onInspectionSelected(item);
                        }
                    }
                }
            });
            // Finished items get neither link, cached ones get the offline link, and the rest get
            // a download link.
            if (NgnProject.isOfflineModeEnabled()) {
                if (item.type == InspectionItem.InspectionType.Finished) {
                    holder.downloadView.setVisibility(View.GONE);
                    holder.offlineView.setVisibility(View.GONE);
                } else if (WebCacheInterface.hasData(item.task)) {
                    holder.downloadView.setVisibility(View.GONE);
                    holder.offlineView.setVisibility(View.VISIBLE);
                    holder.offlineView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onInspectionOfflineOpen(item);
                            }
                        }
                    });

                    // Underlined so the text reads as a link.
                    final SpannableString content = new SpannableString(context.getString(R.string.label_offline_view));
                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                    holder.offlineView.setText(content);
                } else {
                    holder.offlineView.setVisibility(View.GONE);
                    holder.downloadView.setVisibility(View.VISIBLE);
                    holder.downloadView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Without network, the tap does nothing.
                            if (!NetworkUtils.isNetworkAvailable(context)) {
                                return;
                            }
                            String api = serverUrl + "/api.php";
                            // Request body: code, task, the access token and v3 set to 1.
                            JSONObject inspection = new JSONObject();
                            try {
                                inspection.put("code", item.code);
                                inspection.put("task", item.task);
                                inspection.put("token", token);
                                inspection.put("v3", 1);
                            } catch (JSONException jsonException) {
                                jsonException.printStackTrace();
                            }

                            // position is the bind-time position captured by this listener, used
                            // to rebind the row once the download finishes.
                            downloadInspection(api, item, inspection, position);
                        }
                    });

                    final SpannableString content = new SpannableString(context.getString(R.string.download));
                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                    holder.downloadView.setText(content);

                }
            } else {
                holder.downloadView.setVisibility(View.GONE);
                holder.offlineView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder viewHolder;

        // The holder type follows companyMode rather than viewType, since getItemViewType is not
        // overridden and every row in a mode shares one layout.
        if (companyMode)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.company_item, parent, false);
            viewHolder = new CompanyViewHolder(v);
        }
        else
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.inspection_item, parent, false);
            viewHolder = new InspectionViewHolder(v);
        }

        return viewHolder;
    }

    /**
     * Holds an inspection row's views, including the offline and download links that are used only
     * when offline mode is enabled.
     */
    private class InspectionViewHolder extends RecyclerView.ViewHolder
    {
        public TextView titleView, valueView, statusView, positionView;
        public TextView offlineView, downloadView;

        public InspectionViewHolder(View view)
        {

            super(view);
            titleView = view.findViewById(R.id.title);
            valueView = view.findViewById(R.id.value);
            statusView = view.findViewById(R.id.tvStatus);
            positionView = view.findViewById(R.id.tvPosition);
            offlineView = view.findViewById(R.id.tvOfflineMode);
            downloadView = view.findViewById(R.id.tvDownload);

            if(NgnProject.isSgBuild){
                positionView.setVisibility(View.VISIBLE);
            }else {
                positionView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds the single name label of a company row.
     */
    private class CompanyViewHolder extends RecyclerView.ViewHolder
    {
        public TextView nameView;

        public CompanyViewHolder(View view)
        {
            super(view);
            nameView = view.findViewById(R.id.tvCompanyName);
        }
    }

}
