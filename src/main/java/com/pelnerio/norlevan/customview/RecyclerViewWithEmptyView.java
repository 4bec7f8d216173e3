/*
 * Wraps a RecyclerView and an empty-state view, both inflated from one layout into this
 * ConstraintLayout, and passes the adapter and layout manager straight to the list. The empty view
 * is never toggled from the adapter's contents; callers decide through setEmptyViewVisible.
 */
package com.pelnerio.norlevan.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnerio.facepro.R;

public class RecyclerViewWithEmptyView extends ConstraintLayout {
    private View emptyView;
    private RecyclerView recyclerView;

    public RecyclerViewWithEmptyView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden empty view gives its space back to the
     * layout.
     */
    public void setEmptyViewVisible(boolean visible) {
        emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    public void setLayoutManager(RecyclerView.LayoutManager manager) {
        recyclerView.setLayoutManager(manager);
    }

    public RecyclerViewWithEmptyView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attaching to this view makes it the parent of the inflated children, so the findViewById
        // lookups below can reach them.
        LayoutInflater.from(context).inflate(R.layout.recycler_layout, this, true);

        emptyView = findViewById(R.id.custom_empty_view);
        recyclerView = findViewById(R.id.rvInspection);
    }

}
