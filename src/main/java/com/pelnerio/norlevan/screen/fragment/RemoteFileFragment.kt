/*
 * Shows a searchable list of remote files. onViewCreated picks the layout, then asks
 * FileServiceHolder either for all files or for those of a "memo_id" argument, with fileListener
 * as the callback. When files arrive, the listener builds the adapter, installs it and only then
 * attaches a SearchTextWatcher that filters it. Portrait orientation uses a vertical list and any
 * other orientation a two-column grid, chosen when the view is created and again on each
 * configuration change.
 */
package com.pelnerio.norlevan.screen.fragment

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import app.filebrowser.FileListAdapter
import app.binding.PickerBinding
import com.pelnerio.facepro.R
import app.databinding.shared.FileServiceHolder
import app.databinding.shared.FileServiceManager
import app.databinding.shared.RemoteFileInfo
import org.norlevan.ngn.utils.AppLog
import app.util.UiHelper

class RemoteFileFragment : Fragment() {

    /**
     * Inflated on first access, which is onCreateView, and then reused for the life of this
     * fragment instance.
     */
    private val binding by lazy {
        PickerBinding.inflate(layoutInflater)
    }

    private val fileListener = object : FileServiceManager.FileListListener {
        override fun onFilesLoaded(files: ArrayList<RemoteFileInfo>) {
            // The result can arrive after the fragment has started leaving, so the list is only
            // set up while it is attached and onAttach has recorded a context.
            if (!isDetached && !isRemoving && attachedContext != null) {
                val context = attachedContext!!
                adapter = FileListAdapter(context, files)
                // The watcher is added only after adapter is assigned, so typing cannot reach the
                // lateinit field before it holds a value.
                binding.searchBar.addTextChangedListener(SearchTextWatcher(this@RemoteFileFragment))
                binding.recyclerView.adapter = adapter
            } else {
                AppLog.log("RemoteFileFragment @onFileRequestedSuccess isDetached: $isDetached isRemoving: $isRemoving context: ${attachedContext == null}")
            }
        }

        override fun onError(errorCode: Int) {
            // An error code of -1 is ignored silently, and every other code shows a toast.
            if (errorCode == -1) return
            UiHelper.showToast(R.string.update_info_failed, 0, true)
        }
    }

    private var attachedContext: Context? = null
    /**
     * Internal so SearchTextWatcher can filter it, and assigned only in onFilesLoaded.
     */
    internal lateinit var adapter: FileListAdapter
    private var linearLayoutManager: LinearLayoutManager? = null
    private var gridLayoutManager: GridLayoutManager? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        AppLog.log("RemoteFileFragment onAttach")
        attachedContext = context
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (!isDetached && !isRemoving) {
            binding.recyclerView.layoutManager = if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) linearLayoutManager else gridLayoutManager
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        linearLayoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        gridLayoutManager = GridLayoutManager(requireContext(), 2)

        binding.emptyState.visibility = View.GONE
        binding.errorState.visibility = View.GONE
        binding.loadingView.visibility = View.INVISIBLE

        binding.searchBar.visibility = View.VISIBLE
        binding.footer.visibility = View.INVISIBLE
        binding.recyclerView.layoutManager = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) linearLayoutManager else gridLayoutManager

        // If arguments are present but hold no "memo_id" string, no request is made and the list
        // stays without an adapter.
        if (arguments == null) {
            FileServiceHolder.instance.getAllFiles(fileListener)
        } else {
            val id = requireArguments().getString("memo_id")
            if (id != null) {
                FileServiceHolder.instance.getFileFromMemoId(id, fileListener)
            }
        }
    }

}
