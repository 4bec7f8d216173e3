/*
 * Displays NgnContact rows, each held by a ContactViewHolder that observes its contact and redraws
 * when the contact notifies. The adapter builds holders from the binding factory, hands each the
 * activity and passes it to trackViewHolder. A holder maps either of two binding layouts onto one
 * shared set of view fields in bindViews, then bindContact registers it as observer and fills
 * those fields through refreshViews. update posts the redraw to the UI thread through a weakly
 * held activity, and recycle unregisters the holder and clears its views.
 */
package com.pelnerio.norlevan.screen.ui

import android.app.Activity
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import app.binding.ContactInfoBinding
import app.binding.ContactItemBaseBinding
import app.notification.AppContext
import app.util.UiHelper
import com.pelnerio.norlevan.camerax.utils.BaseAdapter
import java.lang.ref.WeakReference
import java.util.Observable
import java.util.Observer
import org.norlevan.ngn.model.NgnContact
import org.norlevan.ngn.sip.NgnPresenceStatus
import org.norlevan.ngn.utils.NgnStringUtils

/**
 * onCreateViewHolder builds rows only from bindingFactory and throws IllegalStateException when it
 * is null, so a factory must be supplied for the adapter to show anything.
 */
class ContactInfoAdapter(
    private var activity: Activity?,
    private val dataset: List<NgnContact>,
    private val bindingFactory: (() -> ViewBinding)?,
    private val onBind: (ContactInfoAdapter.ContactViewHolder, NgnContact, Int) -> Unit
) : BaseAdapter<NgnContact, ContactInfoAdapter.ContactViewHolder>(dataset, null, bindingFactory, onBind) {

    /**
     * Dropping the activity here means the adapter no longer holds it; holders keep it only
     * through a WeakReference.
     */
    override fun detach() {
        super.detach()
        activity = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val binding = when {
            // The activity!! makes holder creation require an attached adapter: after detach has
            // nulled the activity this throws NullPointerException.
            bindingFactory != null -> ContactViewHolder(activity!!, bindingFactory.invoke())
            else -> throw IllegalStateException("Either the layout ID or the view factory need to be non-null")
        }
        // The row's layout params are replaced whatever the binding carried, so every row fills
        // the parent's width and takes its content's height.
        binding.itemView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        trackViewHolder(binding)
        return binding
    }

    class ContactViewHolder(activity: Activity, binding: ViewBinding) :
        BaseAdapter.BaseViewHolder(binding),
        Observer {
        /**
         * Weak, so a holder that stays registered as an observer does not by itself keep the
         * activity reachable.
         */
        private val activityRef: WeakReference<Activity>?
        private var contact: NgnContact? = null
        private var avatarView: ImageView? = null
        private var statusIconView: ImageView? = null
        private var nameView: TextView? = null
        private var detailView: TextView? = null
        private var statusView: TextView? = null
        private var titleView: TextView? = null
        private var checkBox: CheckBox? = null
        private var searchQuery: String? = null
        /**
         * When true, refreshViews wraps the title in parentheses, for example Manager becomes
         * (Manager).
         */
        private var wrapTitle = false
        /**
         * Chooses how refreshViews treats the status icon: 0 derives visibility from contact type
         * and presence, while INVISIBLE or GONE are applied unchanged.
         */
        private var iconVisibility = 0
        /**
         * Exposed through getClickTarget so callers can attach a row click listener; recycle
         * removes that listener.
         */
        private var clickTarget: View? = null

        init {
            activityRef = WeakReference(activity)
        }

        override fun update(observable: Observable?, o: Any?) {
            // If the activity has been collected or destroyed, the notification is dropped so no
            // views of a finished screen are touched.
            val activity = activityRef?.get() ?: return
            if (!activity.isDestroyed) {
                activity.runOnUiThread { refreshOnUiThread(this@ContactViewHolder) }
            }
        }

        private fun refreshOnUiThread(holder: ContactViewHolder) {
            holder.refreshViews()
        }

        private fun refreshViews() {
            // A redraw posted by update can run after recycle has nulled the contact, so the
            // method returns without touching the views.
            contact ?: return
            val contactType = contact!!.type
            val presenceStatus = contact!!.presence
            checkBox?.isChecked = contact!!.isSelected

            nameView?.let { nameView ->
                val displayName = contact!!.displayName
                // With no query the name is ellipsized; during a search the query is highlighted
                // inside the full name instead.
                if (NgnStringUtils.isNullOrEmpty(searchQuery)) {
                    nameView.text = UiHelper.ellipsize(displayName)
                } else {
                    nameView.text = UiHelper.highlightSearchTerm(displayName, searchQuery, null)
                }
            }

            titleView?.let { titleView ->
                val title = contact!!.title
                if (!TextUtils.isEmpty(title)) {
                    if (TextUtils.isEmpty(searchQuery)) {
                        titleView.text = if (wrapTitle) "($title)" else title
                    } else {
                        titleView.text = if (wrapTitle) {
                            "(" + UiHelper.highlightSearchTerm(title, searchQuery, null) + ")"
                        } else {
                            UiHelper.highlightSearchTerm(title, searchQuery, null)
                        }
                    }
                } else {
                    // An empty title clears the text so a reused row does not keep the previous
                    // contact's title.
                    titleView.text = ""
                }
            }

            avatarView?.let { UiHelper.setAvatarImage(activityRef?.get(), contact, it) }

            statusIconView?.let { statusIconView ->
                when (iconVisibility) {
                    0 -> {
                        if (contactType == NgnContact.Type.Phone || presenceStatus == NgnPresenceStatus.None) {
                            statusIconView.visibility = View.INVISIBLE
                        } else {
                            statusIconView.visibility = View.VISIBLE
                            val statusIconRes = UiHelper.presenceIconRes(presenceStatus)
                            statusIconView.setImageResource(statusIconRes)
                        }
                    }
                    View.INVISIBLE -> statusIconView.visibility = iconVisibility
                    View.GONE -> statusIconView.visibility = iconVisibility
                }
                // The icon ends up hidden whatever the branches above set
                statusIconView.visibility = View.GONE
            }

            statusView?.let { statusView ->
                val statusMessage = contact!!.statusMessage
                if (NgnStringUtils.isNullOrEmpty(statusMessage)) {
                    statusView.setText(UiHelper.presenceLabelRes(presenceStatus))
                } else {
                    statusView.text = statusMessage
                }
                if (statusIconView == null && presenceStatus != NgnPresenceStatus.None) {
                    statusView.setCompoundDrawablesWithIntrinsicBounds(
                        UiHelper.presenceIconRes(presenceStatus),
                        0,
                        0,
                        0
                    )
                    statusView.setCompoundDrawablePadding(UiHelper.dpToPx(statusView.context, 6f))
                }
                statusView.visibility = View.GONE
            }

            detailView?.let { detailView ->
                var detailText: String? = UiHelper.stripLeadingZero(contact!!.sipId)
                if (contactType == NgnContact.Type.Phone) {
                    val primaryNumber = contact!!.primaryNumber
                    if (!TextUtils.isEmpty(primaryNumber)) {
                        detailText = primaryNumber
                    }
                } else if (AppContext.showAccountNames() && !TextUtils.isEmpty(contact!!.accountName)) {
                    detailText = contact!!.accountName
                }
                if (NgnStringUtils.isNullOrEmpty(searchQuery)) {
                    detailView.text = detailText
                } else {
                    detailView.text = UiHelper.highlightSearchTerm(detailText, searchQuery, null)
                }
            }
        }

        /**
         * Both layouts fill the same fields, so refreshViews works with either. A binding of any
         * other type leaves every field null, and refreshViews then skips each view.
         */
        override fun bindViews() {
            when (val viewBinding = getViewBinding()) {
                is ContactItemBaseBinding -> {
                    clickTarget = viewBinding.getRoot()
                    avatarView = viewBinding.avatar
                    detailView = viewBinding.statusText
                    nameView = viewBinding.nameText
                    titleView = viewBinding.roleText
                    // The checkbox is made non-focusable so it does not take focus away from the
                    // row it sits in.
                    viewBinding.trailingView.isFocusable = false
                    checkBox = viewBinding.trailingView
                    statusIconView = viewBinding.secondaryIcon
                    // With GONE, refreshViews hides the secondary icon rather than choosing it
                    // from presence.
                    iconVisibility = View.GONE
                }
                is ContactInfoBinding -> {
                    clickTarget = viewBinding.containerLayout
                    avatarView = viewBinding.contactAvatar
                    detailView = viewBinding.contactStatusMessage
                    nameView = viewBinding.contactName
                    titleView = viewBinding.contactTitle
                    viewBinding.contactCheckbox.isFocusable = false
                    checkBox = viewBinding.contactCheckbox
                    statusIconView = viewBinding.contactStatusImage
                    iconVisibility = View.GONE
                }
            }
        }

        override fun recycle() {
            super.recycle()
            // The checkbox is cleared when the holder is recycled, so a row's checked state does
            // not carry over to the next contact.
            checkBox?.isChecked = false
            unobserveContact(contact)
            contact = null
            // Once the contact is no longer observed, later changes to it do not redraw a
            // recycled row.
            clickTarget?.setOnClickListener(null)
            clickTarget = null
            avatarView?.setImageDrawable(null)
            avatarView = null
            statusIconView?.setImageDrawable(null)
            statusIconView = null
            checkBox?.let { checkBox = null }
            statusView?.setText(null)
            statusView = null
            nameView?.setText(null)
            nameView = null
            detailView?.setText(null)
            detailView = null
            titleView = null
            // Reset so the next contact bound to this holder is shown without parentheses unless
            // set again.
            wrapTitle = false
        }

        /**
         * Registers this holder as the contact's observer and draws it at once, so the row is
         * correct before any change notification. For a null contact nothing is redrawn, and the
         * views keep whatever they showed.
         */
        fun bindContact(contact: NgnContact?) {
            unobserveContact(contact)
            this.contact = contact
            if (this.contact != null) {
                this.contact!!.addObserver(this)
                refreshViews()
            }
        }

        fun getClickTarget(): View? {
            return clickTarget
        }

        /**
         * After this the given contact's changes no longer reach update for this holder; a null
         * contact is ignored.
         */
        fun unobserveContact(contact: NgnContact?) {
            contact?.deleteObserver(this)
        }
    }
}
