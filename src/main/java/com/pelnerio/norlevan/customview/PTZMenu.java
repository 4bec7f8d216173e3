/*
 * Inflates a camera pan/tilt/zoom control panel and sends its clicks, long presses, long-press
 * releases, exposure-auto toggles and antibanding choices to one PtzMenuListener. The panel has a
 * go/set mode with one remembered preset slot (1 to 6) per mode, and switching mode re-highlights
 * that mode's slot. onTouch records the touched view before the shared GestureDetector reads it in
 * its callbacks. A listenerEnabled gate keeps the click, exposure and antibanding callbacks silent
 * until setFeatureSupport, setExposureAuto or setSelectedAntibanding turns it on. The gesture
 * callbacks are not gated. Dragging the root view moves the whole panel, kept inside the parent
 * and above its bottom parentViewHeight pixels.
 */
package com.pelnerio.norlevan.customview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintSet;

import app.binding.PtzMenuBinding;
import app.util.UiHelper;

import com.pelnerio.facepro.R;

import java.util.Arrays;
import java.util.List;

import org.norlevan.ngn.utils.AppLog;

/**
 * Custom View class for PTZ camera menu view
 */
public class PTZMenu extends LinearLayout implements View.OnClickListener, View.OnTouchListener {

    private PtzMenuBinding binding;
    private ColorStateList textColor;
    /**
     * True means go mode; it decides whether a position tap writes goPosition or setPosition.
     */
    private boolean goPosSelected = true;
    /**
     * Slot last chosen in go mode, 1 to 6, restored when go mode is selected again.
     */
    private int goPosition = 1;
    private int setPosition = 1;
    private PTZMenu.PtzMenuListener listener;
    /**
     * Last view given to onTouch; the gesture detector callbacks report this view, so it is
     * assigned before each event reaches the detector.
     */
    private View touchedView;
    /**
     * Non-null from a long press until the following up or cancel, which onTouch turns into
     * onLongPressReleased.
     */
    private View longPressedView;
    private GestureDetector gestureDetector;
    /**
     * Finger position inside the dragged view at the first event of a gesture; subtracting it from
     * raw coordinates keeps the grabbed point under the finger.
     */
    private PointF touchOffset;
    /**
     * Raw screen position at the first event of a gesture, used for the small dead zone before
     * dragging starts.
     */
    private PointF touchDownPos;
    private Context context;
    /**
     * Starts as a copy of the inflated layout's constraints; setFeatureSupport rewires
     * controlsLayout on it and reapplies it.
     */
    private ConstraintSet constraintSet;
    /**
     * Pixels at the bottom of the parent that dragging may not cover.
     */
    private int parentViewHeight = 0;
    /**
     * Gate for click, exposure and antibanding callbacks; false until one of the enabling setters
     * runs.
     */
    private boolean listenerEnabled = false;

    // default antibanding value
    private String antibanding = "3";
    /**
     * Parallel to the spinner's entries array, so a spinner position indexes the matching value
     * here.
     */
    private String antibandingValues[];
    private List antibandingList;

    public PTZMenu(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public PTZMenu(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    /**
     * Wires gestures, colours, listeners and the spinner once per instance; both constructors call
     * it after super, so the binding exists before any other method uses it.
     */
    private void init() {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                // A long press with no recorded touched view is ignored.
                if (touchedView == null) {
                    return;
                }

                // Remembered so the next up or cancel on that view reports a release instead of a
                // tap.
                longPressedView = touchedView;
                if (listener != null) {
                    listener.onLongPress(touchedView);
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {

                // Sends taps from the touch-handled buttons, whether or not listenerEnabled is
                // set.
                if (listener != null) {
                    listener.onClick(touchedView);
                }
                return true;
            }
        });

        // Attaching to this makes the inflated layout a child of the menu itself.
        binding = PtzMenuBinding.inflate(LayoutInflater.from(context), this, true);
        constraintSet = new ConstraintSet();
        // The copy is taken before any feature change, so later connect calls start from the XML
        // constraints.
        constraintSet.clone(binding.ptzLayout);

        // ColorStateList uses the first matching state set, so pressed must come first; the empty
        // set matches everything and supplies the normal colour.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };

        int[] colors = new int[]{
                getResources().getColor(android.R.color.white),
                getResources().getColor(R.color.app_main_color)
        };

        textColor = new ColorStateList(states, colors);
        // goPosSelected starts true, so the go button is drawn filled, the set button outlined,
        // and slot 1 is highlighted.
        if (goPosSelected) {
            binding.btnSetPos.setTextColor(textColor);
            binding.btnSetPos.setBackgroundResource(R.drawable.bg_app_button_border);
            binding.btnGoPos.setTextColor(getResources().getColor(R.color.color_white));
            binding.btnGoPos.setBackgroundResource(R.drawable.bg_app_button_active);
            selectPosition(goPosition);
        } else {
            binding.btnGoPos.setTextColor(textColor);
            binding.btnGoPos.setBackgroundResource(R.drawable.bg_app_button_border);
            binding.btnSetPos.setTextColor(getResources().getColor(R.color.color_white));
            binding.btnSetPos.setBackgroundResource(R.drawable.bg_app_button_active);
            selectPosition(setPosition);
        }

        // mutate gives this drawable its own state, so the white filter does not tint other uses
        // of the same resource.
        Drawable drawable = context.getDrawable(R.drawable.ic_camera_ptz).mutate();
        drawable.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
        binding.ivPtz.setImageDrawable(drawable);

        // Hold and pan/tilt buttons use the touch listener to get press, long press and release;
        // the other controls only need clicks.
        binding.btnHold1.setOnTouchListener(this);
        binding.btnHold2.setOnTouchListener(this);
        binding.btnGoPos.setOnClickListener(this);
        binding.btnSetPos.setOnClickListener(this);
        binding.btnOption1.setOnClickListener(this);
        binding.btnOption2.setOnClickListener(this);
        binding.ivPtz.setOnClickListener(this);
        binding.btnPanTilt1.setOnTouchListener(this);
        binding.btnPanTilt8.setOnTouchListener(this);
        binding.btnPanTilt2.setOnTouchListener(this);
        binding.btnPanTilt4.setOnTouchListener(this);
        binding.btnPanTilt3.setOnTouchListener(this);
        binding.btnPanTilt5.setOnTouchListener(this);
        binding.btnPanTilt7.setOnTouchListener(this);
        binding.btnPanTilt6.setOnTouchListener(this);
        binding.tvPosition1.setOnClickListener(this);
        binding.tvPosition2.setOnClickListener(this);
        binding.tvPosition3.setOnClickListener(this);
        binding.tvPosition4.setOnClickListener(this);
        binding.tvPosition5.setOnClickListener(this);
        binding.tvPosition6.setOnClickListener(this);

        antibandingValues = context.getResources().getStringArray(R.array.camera_antibanding_values);
        antibandingList = Arrays.asList(antibandingValues);

        ArrayAdapter adapter = ArrayAdapter.createFromResource(context,
                R.array.camera_antibanding_entries, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.spinnerAntibanding.setAdapter(adapter);
        // Puts the spinner on the entry whose value matches the default antibanding string.
        binding.spinnerAntibanding.setSelection(antibandingList.indexOf(antibanding));
        binding.spinnerAntibanding.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {

                // The field is updated even while callbacks are gated, so getSelectedAntibanding
                // always follows the spinner; the listener hears only real changes, and parseInt
                // requires numeric value strings.
                String antibandingSelected = (String) antibandingList.get(position);
                if (!antibanding.equals(antibandingSelected)) {
                    antibanding = antibandingSelected;
                    if (listener != null && listenerEnabled) {
                        listener.onAntibandingSelected(Integer.parseInt(antibanding));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {

            }
        });

        binding.getRoot().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                final float x = event.getRawX();
                final float y = event.getRawY();
                // Both points are captured on the first event after ACTION_UP cleared them, so
                // each drag gesture starts fresh.
                if (touchOffset == null) {
                    touchOffset = new PointF(event.getX(), event.getY());
                }
                if (touchDownPos == null) {
                    touchDownPos = new PointF(event.getRawX(), event.getRawY());
                }

                final View parent = (View) getParent();

                switch (event.getAction()) {

                    case MotionEvent.ACTION_MOVE:


                        // Example: raw x 400 with offset 50 gives newX 350; with parent width 1000
                        // and view width 300, newX is clamped into 0 to 700.
                        float newX = x - touchOffset.x;
                        float newY = y - touchOffset.y;

                        if (newX < 0) {
                            newX = 0;
                        }
                        if (newX + v.getWidth() > parent.getWidth()) {
                            newX = parent.getWidth() - v.getWidth();
                        }

                        if (newY < 0) {
                            newY = 0;
                        }
                        // Example: parent height 2000, view height 500 and parentViewHeight 200
                        // cap newY at 1300.
                        if (newY + v.getHeight() > (parent.getHeight() - parentViewHeight)) {
                            newY = (parent.getHeight() - v.getHeight() - parentViewHeight);
                        }

                        // avoid accidental movement if user 1 finger tap turns to 1 finger move
                        if ((x <= (touchDownPos.x + 5) && x >= (touchDownPos.x - 5))
                                && (y <= (touchDownPos.y + 5) && y >= (touchDownPos.y - 5))) {
                            // Within 5 px of the down point on both axes the event is consumed
                            // without moving or redrawing the parent.
                            return true;
                        }

                        // The menu itself is moved, while the bounds use the root view's size.
                        setX(newX);
                        setY(newY);
                        break;

                    case MotionEvent.ACTION_UP:
                        touchOffset = null;
                        touchDownPos = null;
                }
                parent.invalidate();
                return true;
            }
        });
    }

    /**
     * Select position number specified
     */
    private void selectPosition(int position) {
        // Numbers outside 1 to 6 change nothing.
        switch (position) {
            case 1:
                selectPosition1();
                break;
            case 2:
                selectPosition2();
                break;
            case 3:
                selectPosition3();
                break;
            case 4:
                selectPosition4();
                break;
            case 5:
                selectPosition5();
                break;
            case 6:
                selectPosition6();
                break;
            default:
                break;
        }
    }

    /**
     * Each selectPositionN marks exactly one label selected and stores the number in the slot of
     * the current mode.
     */
    private void selectPosition1() {
        binding.tvPosition1.setSelected(true);
        binding.tvPosition2.setSelected(false);
        binding.tvPosition3.setSelected(false);
        binding.tvPosition4.setSelected(false);
        binding.tvPosition5.setSelected(false);
        binding.tvPosition6.setSelected(false);

        if (goPosSelected) {
            goPosition = 1;
        } else {
            setPosition = 1;
        }
    }

    private void selectPosition2() {
        binding.tvPosition1.setSelected(false);
        binding.tvPosition2.setSelected(true);
        binding.tvPosition3.setSelected(false);
        binding.tvPosition4.setSelected(false);
        binding.tvPosition5.setSelected(false);
        binding.tvPosition6.setSelected(false);

        if (goPosSelected) {
            goPosition = 2;
        } else {
            setPosition = 2;
        }
    }

    private void selectPosition3() {
        binding.tvPosition1.setSelected(false);
        binding.tvPosition2.setSelected(false);
        binding.tvPosition3.setSelected(true);
        binding.tvPosition4.setSelected(false);
        binding.tvPosition5.setSelected(false);
        binding.tvPosition6.setSelected(false);

        if (goPosSelected) {
            goPosition = 3;
        } else {
            setPosition = 3;
        }
    }

    private void selectPosition4() {
        binding.tvPosition1.setSelected(false);
        binding.tvPosition2.setSelected(false);
        binding.tvPosition3.setSelected(false);
        binding.tvPosition4.setSelected(true);
        binding.tvPosition5.setSelected(false);
        binding.tvPosition6.setSelected(false);

        if (goPosSelected) {
            goPosition = 4;
        } else {
            setPosition = 4;
        }
    }

    private void selectPosition5() {
        binding.tvPosition1.setSelected(false);
        binding.tvPosition2.setSelected(false);
        binding.tvPosition3.setSelected(false);
        binding.tvPosition4.setSelected(false);
        binding.tvPosition5.setSelected(true);
        binding.tvPosition6.setSelected(false);

        if (goPosSelected) {
            goPosition = 5;
        } else {
            setPosition = 5;
        }
    }

    private void selectPosition6() {
        binding.tvPosition1.setSelected(false);
        binding.tvPosition2.setSelected(false);
        binding.tvPosition3.setSelected(false);
        binding.tvPosition4.setSelected(false);
        binding.tvPosition5.setSelected(false);
        binding.tvPosition6.setSelected(true);

        if (goPosSelected) {
            goPosition = 6;
        } else {
            setPosition = 6;
        }
    }

    /**
     * Returns the value string, not the displayed entry.
     */
    public String getSelectedAntibanding() {
        return antibanding;
    }

    // stop forwarding changes to the listener
    public void disableCallbacks() {
        // Callbacks stay off until setExposureAuto, setSelectedAntibanding or setFeatureSupport
        // turns them back on.
        listenerEnabled = false;
    }

    // stop dragging the menu through its root view
    public void clearRootTouchListener() {
        // Removes the drag handler; the panel stays where it was last placed.
        binding.getRoot().setOnTouchListener(null);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Mode switches return early, so the listener is never told about them; the mode's own
        // remembered slot is re-highlighted.
        if (id == R.id.btnSetPos) {

            binding.btnGoPos.setTextColor(textColor);
            binding.btnGoPos.setBackgroundResource(R.drawable.bg_app_button_border);
            binding.btnSetPos.setTextColor(getResources().getColor(R.color.color_white));
            binding.btnSetPos.setBackgroundResource(R.drawable.bg_app_button_active);
            goPosSelected = false;
            selectPosition(setPosition);
            return;
        } else if (id == R.id.btnGoPos) {
            binding.btnSetPos.setTextColor(textColor);
            binding.btnSetPos.setBackgroundResource(R.drawable.bg_app_button_border);
            binding.btnGoPos.setTextColor(getResources().getColor(R.color.color_white));
            binding.btnGoPos.setBackgroundResource(R.drawable.bg_app_button_active);
            goPosSelected = true;
            selectPosition(goPosition);
            return;
        } else if (id == R.id.tvPosition1) {
            selectPosition1();
        } else if (id == R.id.tvPosition2) {
            selectPosition2();
        } else if (id == R.id.tvPosition3) {
            selectPosition3();
        } else if (id == R.id.tvPosition4) {
            selectPosition4();
        } else if (id == R.id.tvPosition5) {
            selectPosition5();
        } else if (id == R.id.tvPosition6) {
            selectPosition6();
        }

        // Reached by position labels, option buttons and the pan/tilt icon.
        if (listener != null && listenerEnabled) {
            listener.onClick(v);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        touchedView = v;
        // Once a long press has fired, its up or cancel becomes a release and is not fed to the
        // detector, so no tap is reported after it.
        if (longPressedView != null && (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)) {
            if (listener != null) {
                listener.onLongPressReleased(longPressedView);
            }
            longPressedView = null;
        } else {
            // All other events feed the shared detector, which turns them into onLongPress or
            // onClick callbacks for the touched view.
            gestureDetector.onTouchEvent(event);
        }
        // Returning true consumes the event, so the button's own touch handling does not run.
        return true;
    }

    public boolean isGoPosSelected() {
        return goPosSelected;
    }

    /**
     * Set Auto exposure checkbox checked status
     */
    public void setExposureAuto(boolean autoExposure) {
        // Gating around setChecked keeps a programmatic change from echoing back to the listener;
        // afterwards callbacks are on even if they were off before.
        listenerEnabled = false;
        binding.cbExposureAuto.setChecked(autoExposure);
        listenerEnabled = true;
    }

    public void setParentViewHeight(int parentViewHeight) {
        this.parentViewHeight = parentViewHeight;
    }

    public interface PtzMenuListener {
        void onClick(View v);

        void onLongPress(View v);

        void onLongPressReleased(View v);

        void onExposureAutoChanged(boolean isAutoExposureOn);

        void onAntibandingSelected(int selectedValue);
    }

    public void setPtzMenuClickListener(PtzMenuListener listener) {
        this.listener = listener;
    }


    public void setSelectedAntibanding(String style) {
        listenerEnabled = false;
        // The field is set before the spinner, so when the spinner reports the new position
        // onItemSelected finds the values equal and skips the listener.
        this.antibanding = style;
        binding.spinnerAntibanding.setSelection(antibandingList.indexOf(antibanding));
        listenerEnabled = true;
    }

    /**
     * Set flags for PTZ features supported - zoom, exposure, flash, position, pan/tilt
     */
    public void setFeatureSupport(boolean spZoom, boolean spExposure, boolean spFlash, boolean spPosition, boolean spPanTilt) {

        // Logs every flag except spFlash.
        AppLog.log("PTZ @setFeatureSupport spZoom ? " + spZoom + " spExposure ? " + spExposure + " spPosition ? " + spPosition + " spPanTilt ? " + spPanTilt);

        // Zoom feature
        binding.layoutZoom.setVisibility(spZoom ? VISIBLE : GONE);
        // Exposure feature
        binding.layoutExposure.setVisibility(spExposure ? VISIBLE : GONE);
        // Position feature
        binding.layoutPosition.setVisibility(spPosition ? VISIBLE : GONE);
        // Layout size and constraints depend on pan/tilt support
        if (spPanTilt) {
            // With pan/tilt the minimum width is 350 dp without positions or 200 dp with them,
            // plus a 170 dp minimum height; without pan/tilt only the 200 dp width is set.
            if (!spPosition) {
                binding.ptzLayout.setMinWidth(UiHelper.dpToPx(context, 350));
            } else {
                binding.ptzLayout.setMinWidth(UiHelper.dpToPx(context, 200));
            }
            binding.ptzLayout.setMinHeight(UiHelper.dpToPx(context, 170));
            // With pan/tilt, controlsLayout ends at anchorView's start; otherwise it spans to the
            // parent's end.
            constraintSet.connect(binding.controlsLayout.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            constraintSet.connect(binding.controlsLayout.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            constraintSet.connect(binding.controlsLayout.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
            constraintSet.connect(binding.controlsLayout.getId(), ConstraintSet.END, binding.anchorView.getId(), ConstraintSet.START);
        } else {
            binding.ptzLayout.setMinWidth(UiHelper.dpToPx(context, 200));
            constraintSet.connect(binding.controlsLayout.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            constraintSet.connect(binding.controlsLayout.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            constraintSet.connect(binding.controlsLayout.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
            constraintSet.connect(binding.controlsLayout.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        }
        // All four sides are reconnected on each call, so an earlier END connection is replaced,
        // not added to.
        constraintSet.applyTo(binding.ptzLayout);

        // Pan/Tilt feature
        binding.ivPtz.setVisibility(spPanTilt ? VISIBLE : GONE);
        binding.btnPanTilt1.setVisibility(spPanTilt ? VISIBLE : GONE);
        binding.btnPanTilt8.setVisibility(spPanTilt ? VISIBLE : GONE);
        binding.btnPanTilt2.setVisibility(spPanTilt ? VISIBLE : GONE);
        binding.btnPanTilt4.setVisibility(spPanTilt ? VISIBLE : GONE);
        binding.btnPanTilt3.setVisibility(spPanTilt ? VISIBLE : GONE);
        binding.btnPanTilt5.setVisibility(spPanTilt ? VISIBLE : GONE);
        binding.btnPanTilt7.setVisibility(spPanTilt ? VISIBLE : GONE);
        binding.btnPanTilt5.setVisibility(spPanTilt ? VISIBLE : GONE);
        binding.btnPanTilt6.setVisibility(spPanTilt ? VISIBLE : GONE);

        // if exposure feature supported
        if (spExposure) {
            // set listener for exposure auto checkbox
            binding.cbExposureAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (listener != null && listenerEnabled) {
                        listener.onExposureAutoChanged(isChecked);
                    }
                }
            });
        }

        // Flash feature
        binding.layoutFlash.setVisibility(spFlash ? VISIBLE : GONE);

        // Opens the gate for click, exposure and antibanding callbacks, so the listener hears
        // nothing from those controls before this call.
        listenerEnabled = true;
    }
}
