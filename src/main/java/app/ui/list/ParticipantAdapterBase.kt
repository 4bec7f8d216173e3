/*
 * A base adapter over an untyped item list. submitItems posts the replacement to a Handler, which
 * swaps the list contents, calls onItemsChanged and then refreshes every row. Binding attaches a
 * click listener and delegates to the holder's bind.
 */
package app.ui.list

import android.os.Handler
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Binding 유틸 기능
 */
abstract class ParticipantAdapterBase : RecyclerView.Adapter<BindingViewHolder>() {
    val items = mutableListOf<Any>()
    /**
     * A Handler built with no arguments uses the constructing thread's Looper. Updates run on that
     * thread, and construction fails on a thread without a Looper.
     */
    private val handler = Handler()

    private fun onItemClick(position: Int, view: View) {
    }
    private fun updateItems(newItems: List<Any>) {
        items.clear()
        items.addAll(newItems)
        // Subclasses see the new contents here, before the adapter notifies the RecyclerView.
        onItemsChanged()
        notifyDataSetChanged()
    }

    protected abstract fun onCreateBindingViewHolder(parent: ViewGroup, viewType: Int): BindingViewHolder
    protected abstract fun onItemsChanged()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindingViewHolder {
        return onCreateBindingViewHolder(parent, viewType)
    }

    open fun bindItem(holder: BindingViewHolder, position: Int) {
        holder.itemView.setOnClickListener { view -> onItemClick(position, view) }
        holder.bind(position, items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: BindingViewHolder, position: Int) {
        bindItem(holder, position)
    }

    fun submitItems(newItems: List<Any>) {
        handler.post { updateItems(newItems) }
    }
}
