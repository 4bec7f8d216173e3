/*
 * A holder whose item view is the root of its data binding. Subclasses display an item in bind.
 */
package app.ui.list

import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

/**
 * Binding 유틸 기능
 */
abstract class BindingViewHolder(val viewDataBinding: ViewDataBinding) : RecyclerView.ViewHolder(viewDataBinding.root) {
    abstract fun bind(position: Int, item: Any)
}
