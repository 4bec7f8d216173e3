/*
 * View extensions that paint a view with a mutated circle drawable of a color, with or without a
 * light border, and tint an ImageView's image with one color.
 */
@file:JvmName("ColorViews")

package app.colors

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.pelnerio.facepro.R

fun View.setCircleBackground(color: Int, alwaysBorder: Boolean) {
    val drawable = if (alwaysBorder) {
        // mutate() keeps this color change off other users of the same drawable resource.
        ContextCompat.getDrawable(context, R.drawable.circle_with_border_light)?.mutate() as GradientDrawable
    } else {
        ContextCompat.getDrawable(context, R.drawable.circle_without_border)?.mutate() as GradientDrawable
    }

    drawable.setColor(color)
    background = drawable
}

fun ImageView.setTintColor(color: Int) {
    ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color))
}
