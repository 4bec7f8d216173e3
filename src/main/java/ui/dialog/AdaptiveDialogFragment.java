/*
 * onCreateDialog sets cancel behaviour and fullscreen from the current orientation. onViewCreated,
 * which the fragment lifecycle runs afterwards, fills width and height from the activity's visible
 * window frame. Subclasses can therefore rely on those sizes only once their view exists.
 */
package ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

/** Dialog fragment that records the visible display size (short side as width in landscape)
 and goes fullscreen when not in portrait.
 **/
public class AdaptiveDialogFragment extends DialogFragment {

   /**
    * Set only by the second constructor; when the system recreates the fragment through the
    * no-argument constructor, it stays null.
    */
   protected Activity activity;
   protected int width, height;

   @Override
   public void onViewCreated(View v, Bundle b) {
      super.onViewCreated(v, b);
      Rect r = new Rect();
      getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
      width = r.width();
      height = r.height();
      // In landscape the sides are swapped so values look like portrait: a 1920x1080 frame gives
      // width 1080 and height 1920.
      if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
         width = r.height();
         height = r.width();
      }
   }

   public AdaptiveDialogFragment() {
 	}

   public AdaptiveDialogFragment(final Activity activity) {
      this.activity = activity;
   }

   @Override
   public Dialog onCreateDialog(Bundle state) {
       Dialog d = super.onCreateDialog(state);
       d.setCancelable(true);
       d.setCanceledOnTouchOutside(true);
       // Any orientation other than portrait, including undefined, gets the fullscreen flag.
       if(getResources().getConfiguration().orientation!=Configuration.ORIENTATION_PORTRAIT)
    	   d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
       return d;
   }
 }
