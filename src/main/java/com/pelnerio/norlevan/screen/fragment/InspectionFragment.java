package com.pelnerio.norlevan.screen.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.screen.ui.CompanyItem;
import com.pelnerio.norlevan.screen.ui.InspectionItem;
import com.pelnerio.norlevan.screen.ui.InspectionListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of inspection tasks: either the companies of a category (showResults) or a searchable
 * list of tasks (setItems), shown through InspectionListAdapter. Pull-to-refresh asks the host to
 * reload; the host is told when the view is ready to be filled.
 */
public class InspectionFragment extends Fragment {

    public enum InspectionFragmentType {building, shipping, equipment, demo, assigned}

    public interface InspectionListener {
        void onViewReady(InspectionFragmentType type);

        void onRefreshRequested(InspectionFragmentType type);
    }

    private Context context;
    private InspectionFragmentType type = InspectionFragmentType.assigned;
    private InspectionListener listener;
    private InspectionListAdapter.InspectionListener itemListener;
    private InspectionListAdapter adapter;
    private RecyclerView listView;
    private SwipeRefreshLayout refreshLayout;
    private EditText searchView;
    private boolean refreshEnabled = true;

    public InspectionFragment() {
    }

    public InspectionFragment(Context context) {
        this.context = context;
    }

    public void setType(InspectionFragmentType type) {
        this.type = type;
    }

    public InspectionFragmentType getType() {
        return type;
    }

    public void setListener(InspectionListener listener) {
        this.listener = listener;
    }

    public void setItemListener(InspectionListAdapter.InspectionListener itemListener) {
        this.itemListener = itemListener;
        if (adapter != null) {
            adapter.setListener(itemListener);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inspection, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (context == null) {
            context = requireContext().getApplicationContext();
        }
        listView = view.findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        if (adapter != null) {
            listView.setAdapter(adapter);
        }
        refreshLayout = view.findViewById(R.id.refresh);
        refreshLayout.setEnabled(refreshEnabled);
        refreshLayout.setOnRefreshListener(() -> {
            refreshLayout.setRefreshing(false);
            if (listener != null) {
                listener.onRefreshRequested(type);
            }
        });
        searchView = view.findViewById(R.id.search);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (adapter != null) {
                    adapter.filter(s.toString());
                }
            }
        });
        if (listener != null) {
            listener.onViewReady(type);
        }
    }

    @Override
    public void onDestroyView() {
        listView = null;
        refreshLayout = null;
        searchView = null;
        super.onDestroyView();
    }

    /** Shows these tasks; the list is copied, so filtering leaves the caller's list alone. */
    public void setItems(List<InspectionItem> items) {
        InspectionListAdapter next = newAdapter();
        next.setInspections(new ArrayList<>(items != null ? items : new ArrayList<>()));
        show(next);
    }

    /** Shows the companies of a category, after an "all inspections" row for the whole category. */
    public void showResults(String category, List<CompanyItem> companies, int allItemsCount) {
        InspectionListAdapter next = newAdapter();
        next.showCompanies(category, companies, allItemsCount);
        show(next);
    }

    public void disableRefresh() {
        refreshEnabled = false;
        if (refreshLayout != null) {
            refreshLayout.setEnabled(false);
        }
    }

    public void showSearch() {
        if (searchView != null) {
            searchView.setVisibility(View.VISIBLE);
        }
    }

    private InspectionListAdapter newAdapter() {
        InspectionListAdapter next = new InspectionListAdapter(context != null ? context : requireContext());
        next.setListener(itemListener);
        return next;
    }

    private void show(InspectionListAdapter next) {
        adapter = next;
        if (listView != null) {
            listView.setAdapter(next);
        }
        if (searchView != null && searchView.getText().length() > 0) {
            next.filter(searchView.getText().toString());
        }
    }
}
