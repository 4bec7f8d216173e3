/*
 * Concrete binding that fills the base's view fields from the array mapBindings builds, then
 * pushes topic into topicView and displayName into headerText. Each setter stores its value, sets
 * its bit in mDirtyFlags, notifies listeners and requests a rebind. executeBindings later reads
 * and clears the bit mask under the object lock and rewrites only the text views whose bits are
 * set. Bit 0x4 means "everything": invalidateAll sets it, so the first pass writes both views.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.pelnerio.facepro.R;

public class CallMeetingWaitingRoomBindingImpl extends CallMeetingWaitingRoomBinding {

    /**
     * Null because this layout includes no other binding layouts.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps view ids to slots in the bindings array. Slots 0 to 2 are absent because mapBindings
     * finds those views through their binding tags instead, and the constructor clears those tags
     * afterwards.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.toolbar, 3);
        sViewsWithIds.put(R.id.header, 4);
        sViewsWithIds.put(R.id.vgTopic, 5);
        sViewsWithIds.put(R.id.vgDisplayName, 6);
        sViewsWithIds.put(R.id.vgJoinOptions, 7);
        sViewsWithIds.put(R.id.vgOptionsCamera, 8);
        sViewsWithIds.put(R.id.cbxCameraSetting, 9);
        sViewsWithIds.put(R.id.vgOptionsMicrophone, 10);
        sViewsWithIds.put(R.id.cbxMicrophoneSetting, 11);
        sViewsWithIds.put(R.id.start_chat, 12);
        sViewsWithIds.put(R.id.incall_tv_unseen_message, 13);
        sViewsWithIds.put(R.id.hangup_call, 14);
    }

    // views
    @NonNull
    private final ConstraintLayout rootLayout;
    @NonNull
    private final com.pelnerio.norlevan.customview.ScrollingTextView topicView;

    public CallMeetingWaitingRoomBindingImpl(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 15 is the array size: one slot for each index 0 to 14 used below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }
    private CallMeetingWaitingRoomBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each cast fixes the view type its slot must hold. If a layout change puts another view
        // type at one of these ids, construction fails here with ClassCastException.
        super(bindingComponent, root, 0
            , (android.widget.CheckBox) bindings[9]
            , (android.widget.CheckBox) bindings[11]
            , (android.widget.Button) bindings[14]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[13]
            , (com.pelnerio.norlevan.customview.ScrollingTextView) bindings[1]
            , (android.widget.ImageView) bindings[12]
            , (androidx.appcompat.widget.Toolbar) bindings[3]
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.RelativeLayout) bindings[8]
            , (android.widget.RelativeLayout) bindings[10]
            , (android.widget.LinearLayout) bindings[5]
            );
        this.rootLayout = (ConstraintLayout) bindings[0];
        // Clears the binding tags mapBindings used to find the tagged views, now that references
        // to them are held in fields.
        this.rootLayout.setTag(null);
        this.topicView = (com.pelnerio.norlevan.customview.ScrollingTextView) bindings[2];
        this.topicView.setTag(null);
        this.headerText.setTag(null);
        // Attaches this binding to the root so that DataBindingUtil.getBinding(root) can return it
        // later.
        setRootTag(root);
        // Forces the first pass to write both text views, even if no setter is ever called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs. 0x4 is neither variable's bit, but it is part of both
                // masks in executeBindings (0x5 and 0x6), so both views are refreshed.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True while any bit is set, including between a setter call and the binding pass it
            // scheduled.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    // Variable ids: 4 is topic, 7 is displayName.
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Unknown ids return false and change nothing. A known id with a value that is not a
        // String throws ClassCastException at the cast.
        boolean variableSet = true;
        if (4 == variableId) {
            setTopic((String) variable);
        }
        else if (7 == variableId) {
            setDisplayName((String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * The field is written before the dirty bit is set, so a binding pass that sees the bit also
     * sees the new value. Id 4 in notifyPropertyChanged matches the id setVariable accepts for
     * topic.
     */
    @Override
    public void setTopic(@Nullable String Topic) {
        this.topic = Topic;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }
    @Override
    public void setDisplayName(@Nullable String DisplayName) {
        this.displayName = DisplayName;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    /**
     * There are no observable fields, so the empty switch never matches and no field change
     * triggers a rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reads and clears the bits in one locked step. A setter called during this pass sets its
        // bit again and requests another pass, so that change is not lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        String topic = this.topic;
        String displayName = this.displayName;
        // For example, after only setTopic the mask is 0x1: 0x1 & 0x5 is nonzero, so topicView is
        // set, while 0x1 & 0x6 is zero, so headerText is left alone.
        if ((dirtyFlags & 0x5L) != 0) {
            TextViewBindingAdapter.setText(this.topicView, topic);
        }
        // After invalidateAll the mask is 0x4, which matches both this test and the previous one.
        if ((dirtyFlags & 0x6L) != 0) {
            TextViewBindingAdapter.setText(this.headerText, displayName);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): topic
        flag 1 (0x2L): displayName
    flag mapping end*/
}
