package com.ai.osmos.utils

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes

object ViewUtils {

    internal fun dpToPx(context: Context, dp: Int): Int {
        val density = context.resources.displayMetrics.density
        // The result is truncated toward zero. For example, 3 dp at density 2.625 gives 7.875,
        // which becomes 7 px.
        return (dp * density).toInt()
    }

    /**
     * Creates a view to display an empty overlay view in the center of the screen.
     * This function configures a [TextView] with no visible text,
     * sets its [FrameLayout.LayoutParams] to center the view, and
     * initially sets its visibility to [View.GONE]. It is intended
     * to be used as an "empty" or "placeholder" view in a overlay
     * that might need to be shown or hidden.
     *
     * @param context The [Context] to use for creating the [TextView].
     * @return A empty and gone [View] instance.
     */
    fun getEmptyView(context: Context): View {
        return TextView(context).apply {
            text = ""
            // The gravity setting only takes effect when the parent is a FrameLayout.
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
            // The view starts GONE, so it takes no layout space until it is made visible.
            visibility = View.GONE
        }
    }

    /**
     * Creates a styled ImageButton with a circular background and black tint applied to its foreground.
     *
     * @param context The context used to create the button.
     * @param iconRes The drawable resource for the icon.
     * @param size The width and height of the button, in pixels.
     * @param gravity The position of the button within its parent layout gravity.
     * @param marginStart Left margin in pixels.
     * @param marginTop Top margin in pixels.
     * @param marginEnd Right margin in pixels.
     * @param marginBottom Bottom margin in pixels.
     * @param onClick Optional click handler for the button. Default is `null`.
     * @return A styled ImageButton.
     */
    fun createStyledButton(
        context: Context,
        @DrawableRes iconRes: Int,
        size: Int,
        gravity: Int,
        marginStart: Int = 0,
        marginTop: Int = 0,
        marginEnd: Int = 0,
        marginBottom: Int = 0,
        onClick: (() -> Unit)? = null
    ): ImageButton {
        return ImageButton(context).apply {
            // Width and height both use size, so the OVAL background draws as a circle rather than
            // an ellipse.
            layoutParams = FrameLayout.LayoutParams(size, size).apply {
                this.gravity = gravity
                setMargins(marginStart, marginTop, marginEnd, marginBottom)
            }
            setImageResource(iconRes)
            // SRC_IN paints every opaque pixel of the icon black, replacing its original colours.
            setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
            scaleType = ImageView.ScaleType.FIT_CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                // The stroke width is 3 raw pixels, not dp, so it looks thinner on denser screens.
                setStroke(3, Color.BLACK)
                setColor(Color.WHITE)
            }
            // A listener is always attached, so the button stays clickable even when onClick is
            // null, and the click then does nothing.
            setOnClickListener { onClick?.invoke() }
        }
    }
}
