/*
 * Builds Glide request managers whose URL loads run through the application's OkHttp client;
 * createGlideForView just forwards the view's context to createGlide.
 */
package image.glide2

import android.content.Context
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.util.Preconditions
import java.io.InputStream
import org.norlevan.ngn.NgnApplication

abstract class ImageLoader
{
    companion object GlideFactory
    {
        @JvmStatic
        fun createGlide(context: Context) : RequestManager
        {
            // Fails fast on a null context before any Glide setup is done.
            Preconditions.checkNotNull(context, "Glide.DESTROYED_ACTIVITY_WARNING")

            // Glide.get returns the shared Glide instance, so the loader replacement below applies
            // to all Glide requests and is repeated on every call.
            val glideBuilder = Glide.get(context)
            val factory = OkHttpUrlLoader.Factory(NgnApplication.getUnsafeOkHttpClient())

            // route image URL loading through the application's OkHttp client
            glideBuilder
                .registry
                .replace(GlideUrl::class.java, InputStream::class.java, factory)

            return glideBuilder
                .requestManagerRetriever
                .get(context)
        }

        fun createGlideForView(view: View) : RequestManager
        {
            return createGlide(view.context)
        }
    }
}
