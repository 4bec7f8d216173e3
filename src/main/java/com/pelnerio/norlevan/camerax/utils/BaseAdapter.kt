package com.pelnerio.norlevan.camerax.utils

import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

/**
 * A list adapter over a fixed dataset whose rows are view bindings: onBind fills a row, and every holder the
 * subclass makes is tracked so that detach can recycle them all.
 */
abstract class BaseAdapter<T, VH : BaseAdapter.BaseViewHolder>(
    private val dataset: List<T>,
    protected val layoutId: Int?,
    private val viewBindingFactory: (() -> ViewBinding)?,
    private val onBind: (VH, T, Int) -> Unit
) : RecyclerView.Adapter<VH>() {
    private val holders = mutableListOf<VH>()

    override fun getItemCount() = dataset.size

    override fun onBindViewHolder(holder: VH, position: Int) = onBind(holder, dataset[position], position)

    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        holder.recycle()
    }

    /** Finds the new holder's views and keeps it for detach. */
    protected fun trackViewHolder(holder: VH) {
        holder.bindViews()
        holders.add(holder)
    }

    open fun detach() {
        holders.forEach { it.recycle() }
        holders.clear()
    }

    abstract class BaseViewHolder(private val viewBinding: ViewBinding) : RecyclerView.ViewHolder(viewBinding.root) {
        fun getViewBinding(): ViewBinding = viewBinding

        /** Looks up the row's views in its binding. */
        open fun bindViews() {}

        /** Lets go of what the row showed. */
        open fun recycle() {}
    }
}
