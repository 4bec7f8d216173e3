/*
 * Shows a filterable list of remote files in a RecyclerView, drawing a thumbnail or type icon for
 * each, and on tap opens the local copy or downloads it first. The adapter keeps the full list in
 * items and the visible subset in _items, which setFilter rebuilds or narrows before notifying the
 * view. Each FileViewHolder records the item it is bound to, so download callbacks that arrive
 * after the holder is recycled for another row leave that row's views alone. The per-item
 * isDownloading flag is set on tap and cleared on completion or error, and it blocks a second
 * download of the same file.
 */
package app.filebrowser

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import app.binding.FileItemBindingBase
import app.databinding.shared.FileServiceHolder
import app.databinding.shared.FileServiceHolder.localPathOf
import app.databinding.shared.FileServiceManager
import app.databinding.shared.RemoteFileInfo
import app.util.UiHelper
import com.pelnerio.facepro.R
import com.pelnerio.norlevan.model.FileInfo
import com.pelnerio.norlevan.screen.BaseScreen
import com.pelnerio.norlevan.screen.ScreenPhotoViewer
import image.glide2.ImageLoader
import java.io.File
import java.util.Locale
import java.util.UUID

class FileListAdapter(
    private val context: Context,
    private val items: ArrayList<RemoteFileInfo>
) : RecyclerView.Adapter<FileListAdapter.FileViewHolder>() {

    /**
     * Visible subset, starting as a copy of items; it does not follow later changes to items until
     * setFilter runs again.
     */
    private val _items = ArrayList<RemoteFileInfo>().apply { addAll(items) }

    /**
     * Matching is a case-insensitive substring test on the name. An empty filter restores the full
     * list. A filter that extends the previous one ("ph" then "pho") only removes from the current
     * matches, since any name containing "pho" also contains "ph". Any other filter rescans the
     * full list.
     */
    fun setFilter(_filter: String) {
        val lowered: String = _filter.lowercase(Locale.getDefault())

        if (lowered.isEmpty()) {
            this._items.clear()
            this._items.addAll(this.items)
        } else if (this.filter.isNotEmpty() && lowered.startsWith(this.filter)) {
            // The new filter extends the previous one, so only the current matches need re-checking
            var i: Int
            var iterator: Iterator<*>
            // Walking indices from last to first keeps removeAt from shifting positions still to
            // be visited; with three rows, removing index 2 leaves 0 and 1 where they were.
            iterator = this._items.indices.reversed().iterator()
            while (iterator.hasNext()) {
                i = (iterator.next() as Number).toInt()
                val name: String = this._items[i].name.lowercase()
                if (!name.contains(lowered)) {
                    this._items.removeAt(i)
                }
            }
        } else {
            this._items.clear()
            for (item in this.items) {
                val name: String = item.name.lowercase()
                if (name.contains(lowered)) {
                    this._items.add(item)
                }
            }
        }

        // Stored after filtering so the next call compares against the filter the current subset
        // was built from.
        this.filter = lowered
        this.notifyDataSetChanged()
    }

    /**
     * Last applied filter, already lowercased; empty means no filter.
     */
    private var filter: String = ""


    fun bindItem(holder: FileViewHolder, position: Int) {
        holder.bind(context, _items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = DataBindingUtil.inflate<ViewDataBinding>(
            inflater, R.layout.item_file_linear, parent, false
        )
        // The cast needs item_file_linear to generate a FileItemBindingBase binding; any other
        // binding type throws ClassCastException here.
        return FileViewHolder(binding as FileItemBindingBase)
    }

    override fun getItemCount(): Int = _items.size

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        bindItem(holder, position)
    }

    class FileViewHolder(private val binding: FileItemBindingBase) : RecyclerView.ViewHolder(binding.getRoot()) {

        /**
         * Item this holder currently shows; download callbacks compare against it by identity
         * before touching views.
         */
        private var boundItem: RemoteFileInfo? = null

        fun bind(context: Context, remoteFileInfo: RemoteFileInfo) {
            boundItem = remoteFileInfo
            // A downloaded image uses its own file as the thumbnail. Anything else, including an
            // image not yet downloaded, gets the icon for its mime type.
            if(fileExists(remoteFileInfo) && remoteFileInfo.mimeType.startsWith("image")) {
                ImageLoader.createGlide(context)
                        .load(File(remoteFileInfo.localPathOf()))
                        .into(binding.ivFileIcon)
            }
            else
            {
                ImageLoader.createGlide(context)
                        .load(UiHelper.getFileIconRes(remoteFileInfo.mimeType))
                        .into(binding.ivFileIcon)
            }

            binding.setFileInfo(FileInfo(remoteFileInfo))
            // The info text, which also carries download progress, is shown only while no local
            // copy exists.
            binding.tvFileInfo.setVisibility(
                    if (fileExists(remoteFileInfo)) View.GONE else View.VISIBLE)


            binding.ivFileType.setVisibility(View.GONE)
            binding.tvFileSubtitle.setVisibility(View.GONE)



            // The listener is replaced on each bind, so a click acts on the item bound last.
            binding.getRoot().setOnClickListener(View.OnClickListener { v: View? -> onItemClick(remoteFileInfo, context, v) })

        }

        private fun fileExists(remoteFileInfo: RemoteFileInfo): Boolean {
            val f: File = File(remoteFileInfo.localPathOf())
            // Only a regular file counts, so a directory at the local path is treated as not
            // downloaded.
            return f.isFile() && f.exists()
        }

        private fun onItemClick(remoteFileInfo: RemoteFileInfo, context: Context, v: View?) {
            if (fileExists(remoteFileInfo)) {
                if (remoteFileInfo.mimeType.startsWith("image")) {
                    val bundle: Bundle = Bundle()
                    bundle.putString(
                            "photo_uri", remoteFileInfo.localPathOf()
                    )
                    bundle.putInt("img_w", 0)
                    bundle.putInt("img_h", 0)
                    bundle.putString("sender", remoteFileInfo.name)
                    // Each click builds a new bundle with a fresh random uniqueid, so two openings
                    // of the same file carry different ids.
                    bundle.putString("uniqueid", UUID.randomUUID().toString())
                    bundle.putBoolean("income", true)
                    BaseScreen.showScreen(
                            context, ScreenPhotoViewer::class.java, bundle
                    )
                } else {
                    context.startActivity(
                            UiHelper.createOpenFileIntent(
                                    context,
                                    remoteFileInfo.localPathOf(),
                                    remoteFileInfo.mimeType
                            )
                    )
                }
            } else {
                // A tap on a file that is already downloading is ignored. The flag is set before
                // the request starts, so repeated taps do not start another download.
                if (remoteFileInfo.isDownloading) {
                    return
                }
                remoteFileInfo.isDownloading = true
                FileServiceHolder.instance.downloadFile(
                        remoteFileInfo, object : FileServiceManager.DownloadListener {
                    override fun onDownloadComplete() {
                        remoteFileInfo.isDownloading = false
                        if (boundItem === remoteFileInfo) binding.tvFileInfo.setVisibility(View.GONE)
                        // After a download, an image only updates its thumbnail and is not opened;
                        // any other outcome opens the file through an intent.
                        if (fileExists(remoteFileInfo) && remoteFileInfo.mimeType.startsWith("image")) {
                            if (boundItem === remoteFileInfo) ImageLoader.createGlide(context)
                                    .load(File(remoteFileInfo.localPathOf()))
                                    .into(binding.ivFileIcon)
                        } else {
                            context.startActivity(
                                    UiHelper.createOpenFileIntent(
                                            context,
                                            remoteFileInfo.localPathOf(),
                                            remoteFileInfo.mimeType
                                    )
                            )
                        }
                    }

                    override fun onProgress(downloaded: Long, total: Long) {
                        // Based on the file size, not total. For example, 512 of 2048 bytes gives
                        // 25. A size of zero gives 0 or Int.MAX_VALUE.
                        val percent = (downloaded
                                .toFloat() / remoteFileInfo.size * 100).toInt()
                        if (boundItem === remoteFileInfo) binding.tvFileInfo.setText(percent.toString())
                    }

                    override fun onError() {
                        // Clearing the flag lets the next tap retry the download, and the info
                        // text is shown again if this holder still shows the item.
                        remoteFileInfo.isDownloading = false
                        if (boundItem === remoteFileInfo) binding.tvFileInfo.setVisibility(View.VISIBLE)
                    }
                }
                )
            }
        }
    }
}
