package image.glide2

import android.content.Context
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import e1.k_2
import java.io.InputStream
import org.norlevan.ngn.NgnApplication
import r0.h_2

abstract class ImageLoader
{
    companion object GlideFactory
    {
        @JvmStatic
        fun createGlide(context: Context) : RequestManager
        {
            k_2.e(context, "Glide.DESTROYED_ACTIVITY_WARNING")

            val glideBuilder = Glide.get(context)
            val factory = OkHttpUrlLoader.Factory(NgnApplication.getUnsafeOkHttpClient())

            // route image URL loading through the application's OkHttp client
            glideBuilder
                .registry
                .r(h_2::class.java, InputStream::class.java, factory)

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
