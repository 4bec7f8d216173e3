/*
 * Data-binding base for the call_meeting_waiting_room layout. It keeps final references to the
 * layout's views, which a subclass constructor passes in, and holds the topic and displayName
 * variables. The setters for those variables are abstract; CallMeetingWaitingRoomBindingImpl
 * implements them by marking the value dirty and scheduling a rebind. Both static inflate methods
 * end in ViewDataBinding.inflateInternal with no parent, so the caller must add getRoot() to a
 * view hierarchy itself.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.ScrollingTextView;

public abstract class CallMeetingWaitingRoomBinding extends ViewDataBinding {
    @NonNull
    public final CheckBox cameraCheckbox;
    @NonNull
    public final CheckBox microphoneCheckbox;
    @NonNull
    public final Button hangupButton;
    @NonNull
    public final TextView startChatText;
    @NonNull
    public final TextView unseenMessageText;
    @NonNull
    public final ScrollingTextView headerText;
    @NonNull
    public final ImageView startChatIcon;
    @NonNull
    public final Toolbar toolbar;
    @NonNull
    public final LinearLayout cameraOptionsLayout;
    @NonNull
    public final LinearLayout microphoneOptionsLayout;
    @NonNull
    public final RelativeLayout cameraRow;
    @NonNull
    public final RelativeLayout microphoneRow;
    @NonNull
    public final LinearLayout topicLayout;
  /**
   * Hold the last values given to setTopic and setDisplayName. The subclass reads them in
   * executeBindings, so they only reach the views on the next binding pass.
   */
  protected String topic;
  protected String displayName;

    /**
     * Each view argument is stored exactly as given. localFieldCount goes straight to
     * ViewDataBinding; the subclass passes 0 because it observes no fields.
     */
    protected CallMeetingWaitingRoomBinding(@Nullable Object bindingComponent, @NonNull View root, int localFieldCount
        , CheckBox cameraCheckbox
        , CheckBox microphoneCheckbox
        , Button hangupButton
        , TextView startChatText
        , TextView unseenMessageText
        , ScrollingTextView headerText
        , ImageView startChatIcon
        , Toolbar toolbar
        , LinearLayout cameraOptionsLayout
        , LinearLayout microphoneOptionsLayout
        , RelativeLayout cameraRow
        , RelativeLayout microphoneRow
        , LinearLayout topicLayout
    ) {
        super(bindingComponent, root, localFieldCount);
        this.cameraCheckbox = cameraCheckbox;
        this.microphoneCheckbox = microphoneCheckbox;
        this.hangupButton = hangupButton;
        this.startChatText = startChatText;
        this.unseenMessageText = unseenMessageText;
        this.headerText = headerText;
        this.startChatIcon = startChatIcon;
        this.toolbar = toolbar;
        this.cameraOptionsLayout = cameraOptionsLayout;
        this.microphoneOptionsLayout = microphoneOptionsLayout;
        this.cameraRow = cameraRow;
        this.microphoneRow = microphoneRow;
        this.topicLayout = topicLayout;
    }
    /**
     * Implementations must store the value and schedule a rebind rather than write the view
     * directly; null is allowed and is passed on to the text view as is.
     */
    public abstract void setTopic(@Nullable String topic);
    public abstract void setDisplayName(@Nullable String displayName);
    /**
     * Uses the process-wide default binding component, so any binding adapters it supplies apply
     * here.
     */
    @NonNull
    public static CallMeetingWaitingRoomBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    /**
     * Parent is null and attachToParent is false, so the root gets no parent layout params. The
     * cast relies on the data binding mapper returning a subclass of this type for this layout id.
     */
    @NonNull
    public static CallMeetingWaitingRoomBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        return (CallMeetingWaitingRoomBinding) ViewDataBinding.inflateInternal(inflater, R.layout.call_meeting_waiting_room, null, false, bindingComponent);
    }
}
