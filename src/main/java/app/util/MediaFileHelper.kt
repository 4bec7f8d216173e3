/*
 * Saves media files and builds cached thumbnails for them. Thumbnail methods choose by API level:
 * on Q and later, ThumbnailUtils or ContentResolver.loadThumbnail produces a bitmap bounded by
 * 256x256. Older versions use a Glide decode scaled to 512 px or the MINI_KIND video thumbnail.
 * Every non-null thumbnail is written as a JPEG into the cache dir under buildCacheFileName, which
 * createThumbnail and getCachedThumbnailPath recompute to locate it. Saving downloads http URLs
 * and copies local paths, reports the outcome with a toast, and MediaStore helpers register the
 * saved videos and images in the gallery.
 */
package app.util

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.util.Size
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.pelnerio.facepro.R
import app.net.AppSetup
import app.notification.AppContext
import listener.DownloadCallback
import image.glide2.ImageLoader
import attachments.ThumbnailInfo
import org.norlevan.ngn.utils.AppLog
import app.filebrowser.query.FileQueries
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.roundToInt

object MediaFileHelper {

    /**
     * Builds a video row with MIME video/mp4, both date columns set to the current time, and the
     * given size, duration and DATA path, then inserts it. It returns whatever Uri the resolver
     * gives for the new row.
     */
    @JvmStatic
    fun insertVideoToGallery(context: Context, dirName: String?, outputPath: String?, fileName: String?, size: Long, duration: Long): Uri? {
        val resolver = context.contentResolver
        val contentValues = ContentValues()
        contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
        contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")

        contentValues.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis())
        contentValues.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis())
        contentValues.put(MediaStore.Video.Media.DURATION, duration)
        contentValues.put(MediaStore.Video.Media.SIZE, size)
        contentValues.put(MediaStore.Video.Media.DATA, outputPath)

        // RELATIVE_PATH exists only from Q, so it is set only there, together with the primary
        // external volume's collection. Older versions use the legacy external content Uri.
        val videoCollection: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, dirName)
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }
        AppLog.debug("addVideoGallery $contentValues")
        return resolver.insert(videoCollection, contentValues)
    }

    /**
     * Copies in 1 KB chunks until read returns a non-positive count (-1 at end of stream), then
     * flushes and closes both streams, so callers must not reuse either one afterwards. A read or
     * write IOException propagates before the closes run.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun copyStream(ins: InputStream, outs: OutputStream) {
        val buffer = ByteArray(1024)
        var len: Int
        while (ins.read(buffer).also { len = it } > 0) {
            outs.write(buffer, 0, len)
        }
        outs.flush()
        ins.close()
        outs.close()
    }

    /**
     * On Q and later, an IOException from ThumbnailUtils leaves the result null, so nothing is
     * cached and null is returned.
     */
    @JvmStatic
    fun createImageThumbnail(file: File): Bitmap? {
        var result: Bitmap? = null
        val thumbSize = Size(256, 256)
        val cancelSignal = CancellationSignal()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                result = ThumbnailUtils.createImageThumbnail(file, thumbSize, cancelSignal)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } else {
            result = loadScaledBitmap(file)
        }
        if (result != null) {
            saveThumbnailToCache(result, buildCacheFileName(file))
        }
        return result
    }

    /**
     * On Q and later, the content resolver thumbnails the parsed uri string. The file is still
     * used for the pre-Q decode and for the cache file name, so both arguments should refer to the
     * same media.
     */
    @JvmStatic
    fun createImageThumbnailFromUri(uri: String?, file:File): Bitmap? {
        var result: Bitmap? = null
        val thumbSize = Size(256, 256)
        val cancelSignal = CancellationSignal()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                result = AppContext.getApplicationContext().contentResolver.loadThumbnail(
                    Uri.parse(uri), thumbSize, cancelSignal)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } else {
            result = loadScaledBitmap(file)
        }
        if (result != null) {
            saveThumbnailToCache(result, buildCacheFileName(file))
        }
        return result
    }

    /**
     * The path must be non-null, because the !! throws NullPointerException otherwise.
     */
    @JvmStatic
    fun createVideoThumbnailFromPath(path: String?): Bitmap? {
        return ThumbnailUtils.createVideoThumbnail(path!!, MediaStore.Images.Thumbnails.MINI_KIND)
    }
    /**
     * Video counterpart of createImageThumbnail. Before Q it falls back to the MINI_KIND thumbnail
     * of file.path.
     */
    @JvmStatic
    fun createVideoThumbnail(file: File): Bitmap? {
        var result: Bitmap? = null
        val thumbSize = Size(256, 256)
        val cancelSignal = CancellationSignal()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                result = ThumbnailUtils.createVideoThumbnail(file, thumbSize, cancelSignal)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } else {
            result = createVideoThumbnailFromPath(file.path)
        }

        if (result != null) {
            saveThumbnailToCache(result, buildCacheFileName(file))
        }
        return result
    }

    /**
     * Combines the uri-based thumbnail used on Q and later with the path-based video thumbnail
     * used before Q. The cache name always comes from file.
     */
    @JvmStatic
    fun createVideoThumbnailFromUri(uri: String?, file:File): Bitmap? {
        var result: Bitmap? = null
        val thumbSize = Size(256, 256)
        val cancelSignal = CancellationSignal()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                result = AppContext.getApplicationContext().contentResolver.loadThumbnail(Uri.parse(uri), thumbSize, cancelSignal)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } else {
            result = createVideoThumbnailFromPath(file.path)
        }

        if (result != null) {
            saveThumbnailToCache(result, buildCacheFileName(file))
        }
        return result
    }

    /**
     * Dispatches on the file extension alone. A path that is neither a listed image nor a listed
     * video type, such as notes.txt, yields null.
     */
    @JvmStatic
    fun createThumbnailForPath(filePath: String): ThumbnailInfo? {
        if (isImageFile(filePath))
            return createThumbnail(filePath, false)
        else if (isVideoFile(filePath))
            return createThumbnail(filePath, true)
        return null
    }

    /**
     * Returns the source path, the path of the cached thumbnail and the thumbnail's pixel size.
     * The cache path is rebuilt with buildCacheFileName exactly as saveThumbnailToCache built it,
     * so the two must stay in step.
     */
    @JvmStatic
    fun createThumbnail(filePath: String, isVideo: Boolean): ThumbnailInfo? {
        Log.e("xmppmymessage", "createThumbnail > $filePath, is video ? $isVideo")

        val file = File(filePath)
        val result = if (isVideo) createVideoThumbnail(file) else createImageThumbnail(file)
        if (result == null) {
            return null
        }
        val cacheFilepath = AppContext.getApplicationContext().cacheDir.toString() + "/" + buildCacheFileName(file)
        return ThumbnailInfo(filePath, cacheFilepath, result.width, result.height)
    }

    /**
     * Blocks the calling thread until Glide finishes loading. A bitmap whose longer side exceeds
     * 512 is scaled proportionally, and the original is then recycled: 2048x1024 gets scale 0.25
     * and becomes 512x256. Smaller bitmaps are returned as loaded, and any exception yields null.
     */
    private fun loadScaledBitmap(file: File): Bitmap? {
        try {
            val target = ImageLoader.createGlide(AppContext.getApplicationContext()).asBitmap()
                .load(file)
                .submit()
            val originBitmap: Bitmap = target.get()
            val width = originBitmap.width
            val height = originBitmap.height
            var maxLength = max(width, height)
            val desireSize = 512F
            if (maxLength > desireSize) {
                val scale = desireSize / maxLength
                val result =
                    Bitmap.createScaledBitmap(originBitmap, (width * scale).roundToInt(), (height * scale).roundToInt(), true)
                originBitmap.recycle()
                return result
            }
            return originBitmap
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return null
    }

    /**
     * Returns the cache path only if a thumbnail file already exists there. Any exception while
     * checking is swallowed and treated as missing.
     */
    @JvmStatic
    fun getCachedThumbnailPath(file: File): String? {
        val filepath = AppContext.getApplicationContext().cacheDir.toString() + "/" + buildCacheFileName(file)
        try {
            if (File(filepath).exists()) {
                return filepath
            }
        } catch (e: Exception) {
        }
        return null
    }
    /**
     * Empty or null names count as dangerous. Otherwise a case-insensitive suffix check on four
     * extensions decides, so Setup.EXE returns true.
     */
    @JvmStatic
    fun isDangerousFile(filename: String): Boolean {
        if (TextUtils.isEmpty(filename)) {
            return true
        }
        val name = filename.lowercase(Locale.getDefault())
        if (name.endsWith(".exe") || name.endsWith(".com") || name.endsWith(".bat") || name.endsWith(".vbs")) {
            return true
        }
        return false
    }
    /**
     * Empty or null names are not images. The check is a case-insensitive suffix test on the
     * listed extensions only, so photo.webp returns false.
     */
    @JvmStatic
    fun isImageFile(filename: String): Boolean {
        if (TextUtils.isEmpty(filename)) {
            return false
        }
        val name = filename.lowercase(Locale.getDefault())
        if(name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".gif")
            || name.endsWith(".bmp") || name.endsWith(".heic") || name.endsWith(".dng")  ) {
            return true
        }
        return false
    }
    /**
     * Uses the same case-insensitive suffix test as isImageFile, over eight video extensions.
     */
    @JvmStatic
    fun isVideoFile(filename: String): Boolean {
        if (TextUtils.isEmpty(filename)) {
            return false
        }
        val name = filename.lowercase(Locale.getDefault())
        if (name.endsWith(".avi") || name.endsWith(".mkv") || name.endsWith(".wmv") || name.endsWith(".swf")
            || name.endsWith(".mpg") || name.endsWith(".mp4") || name.endsWith(".flv") || name.endsWith(".3gp")) {
            return true
        }
        return false
    }
    /**
     * Goes through saveBitmapWithDefaults, which writes JPEG at quality 60 and recycles the
     * bitmap, so callers must not use the bitmap after this returns.
     */
    @JvmStatic
    fun saveBitmap(bitmap: Bitmap?, file: File?): Boolean {
        return saveBitmapWithDefaults(bitmap, file)
    }
    /**
     * Writes the bitmap to file in the given format and quality, optionally recycling it. It
     * returns true only when no exception occurred, so a null bitmap or null format throws inside
     * the try and yields false.
     */
    @JvmStatic
    fun compressBitmapToFile(bitmap: Bitmap?, file: File?, formatEnum: Bitmap.CompressFormat?, quality:Int, needRecycle: Boolean): Boolean {
        var result = false
        try {
            val stream = FileOutputStream(file)
            bitmap!!.compress(formatEnum!!, quality, stream)
            stream.flush()
            stream.close()
            if (needRecycle) {
                bitmap.recycle()
            }
            result = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }
    /**
     * Fixes the quality at 60 and leaves the format and the recycle choice to the caller.
     */
    @JvmStatic
    fun saveBitmapToFile(bitmap: Bitmap?, file: File?, formatEnum: Bitmap.CompressFormat?, needRecycle: Boolean): Boolean {
        return compressBitmapToFile(bitmap, file, formatEnum, 60, needRecycle)
    }

    @JvmStatic
    fun saveBitmapToPath(bitmap: Bitmap?, filepath: String?): Boolean {
        return saveBitmapWithDefaults(bitmap, File(filepath))
    }

    /**
     * The defaults let Kotlin callers override single options, as saveThumbnailToCache does with
     * needRecycle = false.
     */
    @JvmStatic
    fun saveBitmapWithDefaults(
        bitmap: Bitmap?, file: File?, formatEnum: Bitmap.CompressFormat? = Bitmap.CompressFormat.JPEG, quality: Int = 60, needRecycle: Boolean = true): Boolean {
        return compressBitmapToFile(bitmap, file, formatEnum, quality, needRecycle)
    }

    /**
     * Saves url into dirName/filename and reports the result with a toast. Any fileType other than
     * 2 or 4 uses the generic file strings. An existing target is reported as saved without
     * fetching anything. Otherwise the url is either downloaded, with the toast posted from the
     * download callbacks, or copied synchronously as a local path.
     */
    @SuppressLint("CheckResult")
    @JvmStatic
    fun saveMediaFile(url: String, dirName: String, filename: String, tag: String?, fileType:Int) {
        val resIdDesc: Int
        val saveFailedResId: Int
        when (fileType) {
            2 -> { // image
                resIdDesc = R.string.save_image_at
                saveFailedResId = R.string.save_image_failed
            }
            4 -> { // video
                resIdDesc = R.string.save_video_at
                saveFailedResId = R.string.save_video_failed
            }
            else -> {
                resIdDesc = R.string.save_file_at
                saveFailedResId = R.string.save_file_failed
            }
        }
            val targetFile = File(dirName + "/" + filename)
            if (targetFile.exists()) {
                val videoAt = AppContext.getApplicationContext().getString(resIdDesc, targetFile.absolutePath)
                UiHelper.showToast(videoAt, 0)
            } else {
                // This is a plain prefix test, so both http and https URLs take the download
                // branch.
                if (url.startsWith("http")) {
                    val dLoad = AppSetup.createParams(url, dirName, filename)
                    val downloadBuilder = dLoad.setTag(tag).setPriority(Priority.MEDIUM)
                    downloadBuilder.build()
                        .startDownload(object : DownloadCallback {
                            override fun onDownloadComplete() {
                                val videoAt = AppContext.getApplicationContext().getString(resIdDesc, targetFile.absolutePath)
                                UiHelper.showToast(videoAt, 0)
                            }
                            override fun onError(anError: ANError) {
                                var videoAt =
                                    AppContext.getApplicationContext().getString(saveFailedResId)
                                videoAt += " (" + anError.message + ")"
                                UiHelper.showToast(videoAt, 0)
                            }
                        })
                } else {
                    var videoAt =""
                    try {
                        copyFile(File(url), targetFile)
                        videoAt = AppContext.getApplicationContext().getString(resIdDesc,targetFile.absolutePath)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        videoAt = AppContext.getApplicationContext().getString(saveFailedResId,)
                        videoAt += " (" + e.message + ")"
                    }
                    UiHelper.showToast(videoAt, 0)
                }
            }
    }

    /**
     * Shows the saved-at toast when filePath already exists. Otherwise an http URL is fetched on a
     * newly created single-thread executor. A local path is copied on the calling thread and then
     * registered in the gallery.
     */
    @JvmStatic
    fun saveImageToGallery(context: Context?, url: String, filePath: String? ) {
        val file = File(filePath)
        if (file.exists()) {
            val image_desc = AppContext.getApplicationContext().getString(
                R.string.save_image_at,
                filePath
            )
            UiHelper.showToast(image_desc, 0)
        } else {
            if (url.startsWith("http")) {
                val pool = Executors.newSingleThreadExecutor()
                pool.execute {
                    downloadImage(url, filePath)
                }
            } else {
                val mediaFile = File(url)
                var image_desc: String
                try {
                    copyFile(mediaFile, file)
                    image_desc =  AppContext.getApplicationContext().getString(
                        R.string.save_image_at,
                        filePath
                    )
                    insertImageToGallery(AppContext.getApplicationContext(), filePath)
                } catch (e: IOException) {
                    e.printStackTrace()
                    image_desc =  AppContext.getApplicationContext().getString(R.string.save_image_failed)
                }
                UiHelper.showToast(image_desc, 0)
            }
        }
    }

    /**
     * Runs on the executor thread, and Glide's get blocks until the image is decoded. The bitmap
     * is written as JPEG at quality 60 without recycling. Only a successful write inserts the
     * gallery row, and any exception, including a failed load, produces the failure message.
     */
    private fun downloadImage(url: String, filePath: String?) {
        var image_desc: String
        try {
            val target =
                ImageLoader.createGlide(AppContext.getApplicationContext()).asBitmap()
                    .load(url)
                    .submit()
            val loadedBitmap: Bitmap? = target.get()
            val success = saveBitmapToFile(loadedBitmap, File(filePath), Bitmap.CompressFormat.JPEG, false)
            if (success) {
                image_desc = AppContext.getApplicationContext().getString(
                    R.string.save_image_at,
                    filePath
                )
                insertImageToGallery(AppContext.getApplicationContext(), filePath)
            } else {
                image_desc = AppContext.getApplicationContext().getString(R.string.save_image_failed)
            }
        } catch (ex: java.lang.Exception) {
            image_desc =  AppContext.getApplicationContext().getString(R.string.save_image_failed)
        }
        UiHelper.showToast(image_desc, 0)
    }

    /**
     * Writes into the cache dir as JPEG at quality 60 but does not recycle the bitmap, because the
     * thumbnail methods return that same bitmap to their callers.
     */
    fun saveThumbnailToCache(bitmap: Bitmap?, fileName: String) {
        val filepath = AppContext.getApplicationContext().cacheDir.toString() + "/" + fileName
        Log.e("savecache", "thumnail created $filepath")
        saveBitmapWithDefaults(bitmap, File(filepath), needRecycle = false)
    }

    /**
     * Writes the same columns as insertVideoToGallery onto an existing row. It returns the
     * resolver's updated-row count, or -1 when update throws.
     */
    fun updateVideoInGallery(context: Context, videoUri: Uri, dirName: String?, outputPath: String?, fileName: String?, size: Long, duration: Long): Int {
        val resolver = context.contentResolver
        val contentValues = ContentValues()

        contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
        contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
        contentValues.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis())
        contentValues.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis())
        contentValues.put(MediaStore.Video.Media.DURATION, duration)
        contentValues.put(MediaStore.Video.Media.SIZE, size)
        contentValues.put(MediaStore.Video.Media.DATA, outputPath)

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, dirName)

        val contentId = videoUri.toString()

        // The row id is the text after the last slash of videoUri, so a Uri ending in /42 yields
        // 42; it is bound to the _ID selection.
        val selectionArgs = arrayOf(contentId.substring(contentId.lastIndexOf("/") + 1))

        AppLog.debug("updateVideoGallery $contentValues")

        return try {
            resolver.update(videoUri, contentValues, "${MediaStore.Video.Media._ID} = ? ", selectionArgs)
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
    }

    /**
     * Registers a file by its DATA path as image/jpeg in the external images collection and
     * returns the resolver's Uri for the new row.
     */
    fun insertImageToGallery(context: Context, outputPath: String?): Uri? {
        val contentValues = ContentValues()

        contentValues.put(MediaStore.Images.Media.DATA, outputPath)
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")

        return context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
    }

    /**
     * Opens both files and delegates to copyStream, which closes them. An existing destination
     * file is overwritten.
     */
    @Throws(IOException::class)
    fun copyFile(sourceFile: File, destFile: File) {
        copyStream(FileInputStream(sourceFile), FileOutputStream(destFile))
    }

    /**
     * Builds id_parent_name.jpg: file clip.mp4 in folder Movies with id 17 gives
     * 17_Movies_clip.mp4.jpg. The parent part is dropped when the file has no parent.
     */
    fun buildCacheFileName(file: File): String {
        var name = FileQueries.getFileId(file).toString() + "_"
        if (file.parentFile != null) {
            name += file.parentFile.name + "_"
        }
        name += file.name
        name += ".jpg"
        return name
    }
}
