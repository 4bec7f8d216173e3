package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelnerio.facepro.R;

/**
 * Data binding base for dialog_picker, the file picker with its directory list, search bar and video preview.
 */
public abstract class PickerBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout constrainLayout;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final ImageView ivCloseVideoView;

  @NonNull
  public final ImageView ivResizeVideoView;

  @NonNull
  public final ImageView ivUp;

  @NonNull
  public final RelativeLayout parentVideoView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final EditText searchBar;

  @NonNull
  public final HorizontalScrollView textView;

  @NonNull
  public final VideoView videoView;

  @NonNull
  public final View view;

  /** The remote file list's empty, error, loading and footer views (RemoteFileFragment). */
  public final View emptyState;
  public final View errorState;
  public final View loadingView;
  public final View footer;

  protected PickerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout constrainLayout, FloatingActionButton fab, ImageView ivClose,
      ImageView ivCloseVideoView, ImageView ivResizeVideoView, ImageView ivUp,
      RelativeLayout parentVideoView, RecyclerView recyclerView, EditText searchBar,
      HorizontalScrollView textView, VideoView videoView, View view) {
    super(_bindingComponent, _root, _localFieldCount);
    this.constrainLayout = constrainLayout;
    this.fab = fab;
    this.ivClose = ivClose;
    this.ivCloseVideoView = ivCloseVideoView;
    this.ivResizeVideoView = ivResizeVideoView;
    this.ivUp = ivUp;
    this.parentVideoView = parentVideoView;
    this.recyclerView = recyclerView;
    this.searchBar = searchBar;
    this.textView = textView;
    this.videoView = videoView;
    this.view = view;
    this.emptyState = _root.findViewById(R.id.empty_state);
    this.errorState = _root.findViewById(R.id.error_state);
    this.loadingView = _root.findViewById(R.id.loading_view);
    this.footer = _root.findViewById(R.id.footer);
  }

  protected String title;

  public abstract void setTitle(String title);

  @NonNull
  public static PickerBinding inflate(@NonNull LayoutInflater inflater) {
    return DataBindingUtil.inflate(inflater, R.layout.dialog_picker, null, false);
  }

  @NonNull
  public static PickerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    return DataBindingUtil.inflate(inflater, R.layout.dialog_picker, parent, attachToParent);
  }
}
