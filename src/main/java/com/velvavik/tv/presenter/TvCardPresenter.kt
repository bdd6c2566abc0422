/*
 * Shows app entries and "see more" tiles as Leanback ImageCardViews. onCreateViewHolder resolves
 * four colours and a placeholder icon into fields shared by all cards, then builds a card that
 * recolours itself on every selection change. onBindViewHolder fills the card from an AppInfo
 * (title, short description, icon loaded by Picasso) or from a TvSeeMoreItem (smaller drawable,
 * text hidden), and onUnbindViewHolder clears its images. Binding an app needs an earlier create
 * call, because the placeholder field is read with !!.
 */
package com.velvavik.tv.presenter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.squareup.picasso.Picasso
import com.velvavik.R
import com.velvavik.UptodownApp
import com.velvavik.models.AppInfo
import com.velvavik.tv.model.TvSeeMoreItem
import com.velvavik.util.StaticResources

class TvCardPresenter : Presenter() {

    private var placeholderDrawable: Drawable? = null
    private var selectedBackgroundColor = -1
    private var defaultBackgroundColor = -1
    private var defaultTextColor = -1
    private var selectedTextColor = -1

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder? {
        // No card is made when the parent has no context.
        val mContext: Context = parent.context ?: return null

        defaultBackgroundColor = ContextCompat.getColor(parent.context, R.color.blanco)
        selectedBackgroundColor = ContextCompat.getColor(parent.context, R.color.azul_xapk_pressed)
        defaultTextColor = ContextCompat.getColor(parent.context, R.color.negro)
        selectedTextColor = ContextCompat.getColor(parent.context, R.color.blanco)

        placeholderDrawable = parent.resources.getDrawable(R.drawable.ic_launcher)

        val cardView: ImageCardView = object : ImageCardView(mContext) {
            // The colours change before the base class handles the new state, so they follow every
            // selection change.
            override fun setSelected(selected: Boolean) {
                updateCardColors(this, selected)
                super.setSelected(selected)
            }
        }

        cardView.isFocusable = true
        cardView.isFocusableInTouchMode = true

        // A new card starts in the unselected colours.
        updateCardColors(cardView, false)
        return ViewHolder(cardView)
    }


    /**
     * The card, its info area, title and description share one background colour and one text
     * colour for each state; a child view missing from the layout is skipped.
     */
    private fun updateCardColors(view: ImageCardView, isSelected: Boolean) {
        val cardBackgroundColor = if (isSelected) selectedBackgroundColor else defaultBackgroundColor
        val textColor = if (isSelected) selectedTextColor else defaultTextColor

        view.setBackgroundColor(cardBackgroundColor)

        val infoField = view.findViewById<View?>(R.id.info_field)
        infoField?.setBackgroundColor(cardBackgroundColor)

        val titleTextView = view.findViewById<TextView?>(R.id.title_text)
        titleTextView?.setTextColor(textColor)

        val contentTextView = view.findViewById<TextView?>(R.id.content_text)
        contentTextView?.setTextColor(textColor)
    }


    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val cardView = viewHolder.view as ImageCardView

        if (item is AppInfo) {
            cardView.titleText = item.nombre
            cardView.contentText = item.descripcioncorta

            val titleTextView = cardView.findViewById<TextView?>(R.id.title_text)
            if (titleTextView != null) {
                titleTextView.visibility = View.VISIBLE
                // Each bind resets the text to the unselected colour, and the selected colour
                // returns on the next setSelected call.
                titleTextView.setTextColor(defaultTextColor)
                titleTextView.setTypeface(UptodownApp.tfRobotoBold)
            }

            val contentTextView = cardView.findViewById<TextView?>(R.id.content_text)
            if (contentTextView != null) {
                contentTextView.visibility = View.VISIBLE
                contentTextView.setTextColor(defaultTextColor)
                contentTextView.setTypeface(UptodownApp.tfRobotoRegular)

                // Fixing the description at exactly two lines keeps every app card the same
                // height, whatever the text length.
                contentTextView.maxLines = 2
                contentTextView.setLines(2)
            }

            val resources = cardView.resources
            // The icon area is square, tv_card_height on each side.
            cardView.setMainImageDimensions(
                resources.getDimensionPixelSize(R.dimen.tv_card_height),
                resources.getDimensionPixelSize(R.dimen.tv_card_height)
            )

            Picasso.get()
                .load(item.iconoWithParams)
                .placeholder(placeholderDrawable!!)
                .into(cardView.getMainImageView())

            // Padding is set on every bind because a recycled card may still carry the larger
            // see-more padding.
            val padding = StaticResources.dpToPx(9)
            cardView.setPadding(padding, padding, padding, padding)

        } else if (item is TvSeeMoreItem) {
            val resources = cardView.resources

            // Half the app icon size on each side, so the drawable sits smaller inside the card.
            cardView.setMainImageDimensions(
                resources.getDimensionPixelSize(R.dimen.tv_card_height) / 2,
                resources.getDimensionPixelSize(R.dimen.tv_card_height) / 2
            )

            // Five times the app card padding: 9 dp × 5 = 45 dp on every side.
            val padding = StaticResources.dpToPx(9) * 5
            cardView.setPadding(padding, padding, padding, padding)
            cardView.setMainImage(item.drawable)

            val titleTextView = cardView.findViewById<TextView?>(R.id.title_text)
            if (titleTextView != null) {
                // Hiding and clearing the text means a recycled card shows no title or description
                // left over from an app.
                titleTextView.visibility = View.GONE
                titleTextView.text = ""
            }

            val contentTextView = cardView.findViewById<TextView?>(R.id.content_text)
            if (contentTextView != null) {
                contentTextView.visibility = View.GONE
                contentTextView.text = ""
            }
        }
    }


    /**
     * Dropping both images lets a recycled card start without the previous icon or badge.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val cardView = viewHolder.view as ImageCardView
        cardView.badgeImage = null
        cardView.mainImage = null
    }
}
