/*
 * Builds the photo editor's drawing toolbar: it inflates the menu layout, keeps a reference to
 * each tool button and tracks the current ToolType, the highlighted button and whether the toolbar
 * is enabled. Public calls such as enableAndShowPenTool, showArrowTool, enableDefaultTool and
 * setExpertMode switch the toolbar between layouts by changing button visibility. Most of them
 * then apply enabled state and alpha through updateButtonStates. One outside click listener is
 * passed to all the buttons. Picks from the floating tools menu are handled here instead: they
 * change toolType and report a change through DrawToolChangedListener. ToolType ties each tool to
 * its button id and to an action string and a type string.
 */
package com.pelnerio.norlevan.photoeditor;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.pelnerio.facepro.R;
import com.pelnerio.norlevan.customview.ViewFloatingDrawToolsMenu;

import app.colors.ColorUtils;

public class PhotoEditorMainMenu extends LinearLayout {
    private DrawToolChangedListener drawToolChangedListener;
    private View eraserView;
    private View highlighterView;
    private View lineArrowView;
    private View lineView;
    private View rectangleView;
    private View rectangleTranslucentView;
    private View rectangleFillView;
    private View ovalView;
    private View ovalTranslucentView;
    private View ovalFillView;
    private View insertTextView;
    private View penToolView;
    private View clearView;
    private View undoView;
    private View redoView;
    private View fabShowDrawToolView;
    private View recycleView;
    private View tickView;
    private View crossView;
    private View selectedColorView;
    private View menuContent;
    private View settingView, linkView, reloadView, addView;
    private ViewFloatingDrawToolsMenu floatingDrawToolsMenu;
    /**
     * Id of the button currently drawn as selected and pressed. It starts at 0 and changes only
     * when setSelectedViewId finds a view for the requested id.
     */
    private int highlightedViewId;
    /**
     * When true, showPenTool hides undo and redo instead of showing them.
     */
    private boolean recycling;
    private boolean recycleSelected;
    /**
     * Read by updateButtonStates: true enables the tool buttons at full alpha, and false disables
     * them at 0.4 alpha. Callers set it before that update runs.
     */
    private boolean toolbarEnabled;
    private ToolType toolType;
    /**
     * Stored and returned here; resetTool turns it on.
     */
    private boolean usingMoveSelector;

    public PhotoEditorMainMenu(Context context) {
        super(context);
        this.recycleSelected = false;
        this.recycling = false;
        this.usingMoveSelector = false;
        this.toolbarEnabled = false;
        this.toolType = ToolType.SolidPen;
        this.highlightedViewId = 0;
        // The layout must be inflated into this view before initViews runs, because every lookup
        // there searches the inflated children.
        LayoutInflater.from(context).inflate(R.layout.view_photo_editor_main_menu, this, true);
        initViews(context);
    }

    private void resetTool() {
        // Uses recycling mode, so undo and redo end up hidden and the recycle button's selected
        // state is applied again; the move selector is then switched on.
        showPenTool(true, false);
        setUsingMoveSelector(true);
    }

    /**
     * Puts the toolbar into its pen layout. The tool becomes SolidPen, its button is highlighted,
     * the floating tools menu is closed, and enabled state and alpha are refreshed from whatever
     * toolbarEnabled the caller has already set.
     */
    private void showPenTool(boolean isRecycle, boolean isEnabled) {
        this.selectedColorView.setVisibility(View.GONE);
        this.toolType = ToolType.SolidPen;
        ((ImageView) this.penToolView).setImageResource(R.drawable.src_editor_pen);
        setSelectedViewId(R.id.vPentool);
        this.recycling = isRecycle;
        this.clearView.setVisibility(View.VISIBLE);
        this.highlighterView.setVisibility(View.VISIBLE);
        this.lineArrowView.setVisibility(View.VISIBLE);
        this.lineView.setVisibility(View.GONE);
        this.rectangleView.setVisibility(View.GONE);
        this.ovalView.setVisibility(View.GONE);
        // In recycling mode undo and redo are hidden and the recycle button's selected state is
        // applied again; otherwise both are shown.
        if (this.recycling) {
            setVisibleStateUndoRedoButton(View.GONE);
            setRecycleData(true);
        } else {
            setVisibleStateUndoRedoButton(View.VISIBLE);
        }
        this.settingView.setVisibility(View.GONE);
        this.linkView.setVisibility(View.GONE);
        // Runs after the visibility changes so that the buttons just shown also get the current
        // enabled state and alpha.
        updateButtonStates();
        TextView tvSize = this.selectedColorView.findViewById(R.id.tvSize);
        tvSize.setVisibility(View.VISIBLE);
        this.floatingDrawToolsMenu.setVisibility(View.GONE);
    }

    private void initViews(Context context) {
        this.menuContent = findViewById(R.id.menuContent);
        this.floatingDrawToolsMenu = findViewById(R.id.viewFloating);
        // Most buttons are looked up inside menuContent, while the floating menu and the reload
        // and add views are searched from this whole layout.
        this.selectedColorView = this.menuContent.findViewById(R.id.vSelectedColor);
        this.eraserView = this.menuContent.findViewById(R.id.vEraser);
        this.highlighterView = this.menuContent.findViewById(R.id.vHighlighter);
        this.lineArrowView = this.menuContent.findViewById(R.id.vLineArrow);
        this.lineView = this.menuContent.findViewById(R.id.vLine);
        this.rectangleView = this.menuContent.findViewById(R.id.vRectangle);
        this.rectangleFillView = this.menuContent.findViewById(R.id.vRectangleFill);
        this.rectangleTranslucentView = this.menuContent.findViewById(R.id.vRectangleTranslucent);
        this.ovalView = this.menuContent.findViewById(R.id.vOval);
        this.ovalFillView = this.menuContent.findViewById(R.id.vOvalFill);
        this.ovalTranslucentView = this.menuContent.findViewById(R.id.vOvalTranslucent);
        this.insertTextView = this.menuContent.findViewById(R.id.vInsertText);
        this.penToolView = this.menuContent.findViewById(R.id.vPentool);
        this.clearView = this.menuContent.findViewById(R.id.vClear);
        this.undoView = this.menuContent.findViewById(R.id.vUndo);
        this.redoView = this.menuContent.findViewById(R.id.vRedo);
        this.fabShowDrawToolView = this.menuContent.findViewById(R.id.fabShowDrawTool);
        this.recycleView = this.menuContent.findViewById(R.id.vRecycle);
        this.tickView = this.menuContent.findViewById(R.id.vTick);
        this.crossView = this.menuContent.findViewById(R.id.vCross);
        this.settingView = this.menuContent.findViewById(R.id.vSetting);
        this.linkView = this.menuContent.findViewById(R.id.vLink);
        this.reloadView = this.findViewById(R.id.ivReload);
        // mutate gives this view its own drawable state, so the tint below does not carry over to
        // other users of the same resource.
        Drawable dReload = context.getDrawable(2131231240).mutate();
        // SRC_ATOP paints the app main colour only over the icon's opaque pixels, so the icon
        // keeps its shape.
        dReload.setColorFilter(getResources().getColor(R.color.app_main_color), PorterDuff.Mode.SRC_ATOP);
        ((ImageView) this.reloadView).setImageDrawable(dReload);
        this.addView = findViewById(R.id.ivAdd);
        // Passing true to both starts undo and redo disabled and dimmed to 0.4.
        setUndoNotEnabled(true);
        setRedoNotEnabled(true);
        // Highlights the initial tool's button, vPentool for SolidPen.
        setSelectedViewId(this.toolType.getViewId());
        // Orientation value 2 is Configuration.ORIENTATION_LANDSCAPE; the floating menu lays out
        // its children to match.
        boolean isLandscape = context.getResources().getConfiguration().orientation == 2;
        setOrienttation(isLandscape);
    }

    private void setVisibleStateUndoRedoButton(int visibleState) {
        this.undoView.setVisibility(visibleState);
        this.redoView.setVisibility(visibleState);
    }

    /**
     * Applies toolbarEnabled to every tool button, undo and redo included, so it overrides what
     * setUndoNotEnabled and setRedoNotEnabled set. The colour swatch, the draw-tool fab and the
     * setting, link, reload and add views keep their own state.
     */
    private void updateButtonStates() {
        this.insertTextView.setEnabled(this.toolbarEnabled);
        this.penToolView.setEnabled(this.toolbarEnabled);
        this.clearView.setEnabled(this.toolbarEnabled);
        this.undoView.setEnabled(this.toolbarEnabled);
        this.redoView.setEnabled(this.toolbarEnabled);
        this.eraserView.setEnabled(this.toolbarEnabled);
        this.highlighterView.setEnabled(this.toolbarEnabled);
        this.lineArrowView.setEnabled(this.toolbarEnabled);
        this.lineView.setEnabled(this.toolbarEnabled);
        this.rectangleView.setEnabled(this.toolbarEnabled);
        this.rectangleFillView.setEnabled(this.toolbarEnabled);
        this.rectangleTranslucentView.setEnabled(this.toolbarEnabled);
        this.ovalView.setEnabled(this.toolbarEnabled);
        this.ovalFillView.setEnabled(this.toolbarEnabled);
        this.ovalTranslucentView.setEnabled(this.toolbarEnabled);
        this.recycleView.setEnabled(this.toolbarEnabled);
        this.tickView.setEnabled(this.toolbarEnabled);
        this.crossView.setEnabled(this.toolbarEnabled);
        // Disabled buttons are dimmed to 0.4 alpha, and enabled ones are drawn fully opaque.
        this.insertTextView.setAlpha(this.toolbarEnabled ? 1.0f : 0.4f);
        this.penToolView.setAlpha(this.toolbarEnabled ? 1.0f : 0.4f);
        this.clearView.setAlpha(this.toolbarEnabled ? 1.0f : 0.4f);
        this.undoView.setAlpha(this.toolbarEnabled ? 1.0f : 0.4f);
        this.redoView.setAlpha(this.toolbarEnabled ? 1.0f : 0.4f);
        this.eraserView.setAlpha(this.toolbarEnabled ? 1.0f : 0.4f);
        this.highlighterView.setAlpha(this.toolbarEnabled ? 1.0f : 0.4f);
        this.lineArrowView.setAlpha(this.toolbarEnabled ? 1.0f : 0.4f);
        this.lineView.setAlpha(this.toolbarEnabled ? 1.0f : 0.4f);
        this.rectangleView.setAlpha(this.toolbarEnabled ? 1.0f : 0.4f);
        this.rectangleFillView.setAlpha(this.toolbarEnabled ? 1.0f : 0.4f);
        this.rectangleTranslucentView.setAlpha(this.toolbarEnabled ? 1.0f : 0.4f);
        this.ovalView.setAlpha(this.toolbarEnabled ? 1.0f : 0.4f);
        this.ovalFillView.setAlpha(this.toolbarEnabled ? 1.0f : 0.4f);
        this.ovalTranslucentView.setAlpha(this.toolbarEnabled ? 1.0f : 0.4f);
        this.recycleView.setAlpha(this.toolbarEnabled ? 1.0f : 0.4f);
        this.tickView.setAlpha(this.toolbarEnabled ? 1.0f : 0.4f);
        this.crossView.setAlpha(this.toolbarEnabled ? 1.0f : 0.4f);
    }

    /**
     * Handles taps inside the floating tools menu: the tapped id picks the new tool and the icon
     * shown on the pen button. showArrowTool calls this, and each call installs the listener
     * again.
     */
    private void setupMenuListener() {
        this.floatingDrawToolsMenu.setOnClickMenuListener(new OnClickListener() {
            public void onClick(View v) {
                int id = v.getId();
                // Kept so the code below can tell whether the tool really changed.
                ToolType oldToolType = PhotoEditorMainMenu.this.toolType;
                // An id with no case leaves toolType and the pen icon as they were. The later
                // steps still run: add and reload are hidden and the menu is toggled.
                switch (id) {
                    case R.id.vHighlighter:
                        ((ImageView) PhotoEditorMainMenu.this.penToolView).setImageResource(R.drawable.src_highlighter);
                        PhotoEditorMainMenu.this.toolType = ToolType.HighlighterPen;
                        break;
                    case R.id.vInsertText:
                        ((ImageView) PhotoEditorMainMenu.this.penToolView).setImageResource(R.drawable.src_editor_text);
                        PhotoEditorMainMenu.this.toolType = ToolType.InsertText;
                        break;
                    case R.id.vLine:
                        ((ImageView) PhotoEditorMainMenu.this.penToolView).setImageResource(R.drawable.src_line);
                        PhotoEditorMainMenu.this.toolType = ToolType.Line;
                        break;
                    case R.id.vLineArrow:
                        ((ImageView) PhotoEditorMainMenu.this.penToolView).setImageResource(R.drawable.src_line_arrow);
                        PhotoEditorMainMenu.this.toolType = ToolType.SolidArrow;
                        break;
                    case R.id.vMeasuring:
                        ((ImageView) PhotoEditorMainMenu.this.penToolView).setImageResource(R.drawable.src_ruler);
                        PhotoEditorMainMenu.this.toolType = ToolType.Measuring;
                        break;
                    case R.id.vPentool:
                        ((ImageView) PhotoEditorMainMenu.this.penToolView).setImageResource(R.drawable.src_editor_pen);
                        PhotoEditorMainMenu.this.toolType = ToolType.SolidPen;
                        break;
                    case R.id.vRectangle:
                        ((ImageView) PhotoEditorMainMenu.this.penToolView).setImageResource(R.drawable.src_rectangle);
                        PhotoEditorMainMenu.this.toolType = ToolType.Rectangle;
                        break;
                    case R.id.vOval:
                        ((ImageView) PhotoEditorMainMenu.this.penToolView).setImageResource(R.drawable.src_oval);
                        PhotoEditorMainMenu.this.toolType = ToolType.Oval;
                        break;
                    case R.id.vTouch:
                        ((ImageView) PhotoEditorMainMenu.this.penToolView).setImageResource(2131231241);
                        PhotoEditorMainMenu.this.toolType = ToolType.Selection;
                        break;

                }

                // The add and reload buttons appear only when the measuring tool has just been
                // picked; any other pick hides them.
                PhotoEditorMainMenu.this.addView.setVisibility(id == R.id.vMeasuring? VISIBLE : GONE);
                PhotoEditorMainMenu.this.reloadView.setVisibility(id == R.id.vMeasuring ? VISIBLE : GONE);
                // Each pick toggles the floating menu, so a pick made while it is open closes it.
                PhotoEditorMainMenu.this.toggleFloatingMenu();
                // Compares button ids rather than enum values, so picking the tool that is already
                // active fires no callback; for example, tapping vPentool while SolidPen is set
                // reports nothing.
                if (ToolType.viewIdOf(oldToolType) != ToolType.viewIdOf(PhotoEditorMainMenu.this.toolType)) {
                    if (PhotoEditorMainMenu.this.drawToolChangedListener != null) {
                        PhotoEditorMainMenu.this.drawToolChangedListener.onToolTypeChanged(PhotoEditorMainMenu.this.toolType);
                    }
                }
            }
        });
    }

    public PhotoEditorMainMenu(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.recycleSelected = false;
        this.recycling = false;
        this.usingMoveSelector = false;
        this.toolbarEnabled = false;
        this.toolType = ToolType.SolidPen;
        this.highlightedViewId = 0;
        // Same initial state as the one-argument constructor, used when the view is inflated from
        // XML.
        LayoutInflater.from(context).inflate(R.layout.view_photo_editor_main_menu, this, true);
        initViews(context);
    }

    public PhotoEditorMainMenu(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.recycleSelected = false;
        this.recycling = false;
        this.usingMoveSelector = false;
        this.toolbarEnabled = false;
        this.toolType = ToolType.SolidPen;
        this.highlightedViewId = 0;
        // Same initial state again, with a default style attribute passed to LinearLayout.
        LayoutInflater.from(context).inflate(R.layout.view_photo_editor_main_menu, this, true);
        initViews(context);
    }

    /**
     * Pushes recycleSelected onto the recycle button's selected state and returns it.
     */
    public boolean refreshRecycleSelected() {
        this.recycleView.setSelected(this.recycleSelected);
        return this.recycleSelected;
    }

    /**
     * Changes only enabled state and alpha; which buttons are visible stays as it is.
     */
    public void enableButtons() {
        this.toolbarEnabled = true;
        updateButtonStates();
    }

    public int getHighlightedViewId() {
        return this.highlightedViewId;
    }

    public View getInsertText() {
        return this.insertTextView;
    }

    public ToolType getToolType() {
        return this.toolType;
    }

    /**
     * Moves the highlight: the previous button loses pressed and selected, and the new one gains
     * both and its id is stored. The draw-tool fab and recycle ids are ignored. An id not found in
     * menuContent still clears the old button but leaves highlightedViewId unchanged.
     */
    public void setSelectedViewId(int newViewId) {
        if (newViewId != R.id.fabShowDrawTool && newViewId != R.id.vRecycle) {
            View oldHighlightedView = this.menuContent.findViewById(this.highlightedViewId);
            if (oldHighlightedView != null) {
                oldHighlightedView.setPressed(false);
                oldHighlightedView.setSelected(false);
            }
            View newHighlightedView = this.menuContent.findViewById(newViewId);
            if (newHighlightedView != null) {
                newHighlightedView.setSelected(true);
                newHighlightedView.setPressed(true);
                this.highlightedViewId = newViewId;
            }
        }
    }

    /**
     * Enables the toolbar before calling showPenTool so that the updateButtonStates call inside it
     * applies the enabled state. The first argument here is false, so undo and redo are shown.
     */
    public void enableAndShowPenTool(boolean isRecycle) {
        this.toolbarEnabled = true;
        showPenTool(false, isRecycle);
    }

    /**
     * Switches to the arrow layout. The floating menu is rebuilt for isRecycle, the tool becomes
     * SolidArrow, and undo and redo are enabled and shown. The shape, text, highlighter and line
     * buttons are hidden, and the colour swatch and setting button are shown with the size label
     * hidden.
     */
    public void showArrowTool(boolean isRecycle) {
        this.floatingDrawToolsMenu.initMenu(isRecycle);
        this.toolbarEnabled = true;
        this.toolType = ToolType.SolidArrow;
        ((ImageView) this.penToolView).setImageResource(R.drawable.src_line_arrow);
        setUndoNotEnabled(false);
        setRedoNotEnabled(false);
        setVisibleStateUndoRedoButton(View.VISIBLE);
        this.ovalView.setVisibility(View.GONE);
        this.rectangleView.setVisibility(View.GONE);
        this.insertTextView.setVisibility(View.GONE);
        this.highlighterView.setVisibility(View.GONE);
        this.lineArrowView.setVisibility(View.GONE);
        this.lineView.setVisibility(View.GONE);
        this.clearView.setVisibility(View.VISIBLE);
        this.selectedColorView.setVisibility(View.VISIBLE);
        this.settingView.setVisibility(View.VISIBLE);
        this.linkView.setVisibility(View.GONE);
        TextView tvSize = this.selectedColorView.findViewById(R.id.tvSize);
        tvSize.setVisibility(GONE);
        // Installs the floating menu's click handler, which drives toolType changes from then on.
        setupMenuListener();

        addView.setVisibility(GONE);
        reloadView.setVisibility(GONE);
    }

    /**
     * Enables the toolbar, then resets to the pen layout in recycling mode with the move selector
     * on.
     */
    public void enableDefaultTool() {
        this.toolbarEnabled = true;
        resetTool();
    }

    /**
     * Disables the toolbar first so that showPenTool dims the buttons; undo and redo stay visible
     * because the first argument is false.
     */
    public void disableAndShowPenTool() {
        this.toolbarEnabled = false;
        showPenTool(false, true);
    }

    /**
     * Disables the toolbar and shows the pen layout with undo and redo visible.
     */
    public void disableAndHidePenTool() {
        this.toolbarEnabled = false;
        showPenTool(false, false);
    }

    /** The active expert draws; for anyone else the tools stay disabled. */
    public void setExpertMode(boolean expert) {
        // Only enabled state and alpha are refreshed; button visibility and the current tool are
        // left alone.
        this.toolbarEnabled = expert;
        updateButtonStates();
    }

    /** A worker's tools are disabled, as for a user who is not the expert. */
    public void setWorkerMode(boolean worker) {
        setExpertMode(!worker);
    }

    public boolean isToolbarEnabled() {
        return this.toolbarEnabled;
    }

    /**
     * True for the three oval types only.
     */
    public boolean isNotDrawPathTool() {
        return ToolType.isNOTUsingDrawPath(this.toolType);
    }

    /**
     * True for Tick and Cross.
     */
    public boolean isCheckMarkTool() {
        return ToolType.isUsingCheckMark(this.toolType);
    }

    public boolean isUsingMoveSelector() {
        return this.usingMoveSelector;
    }

    /**
     * True for every tool except InsertText and Eraser, so Clear, Tick, Cross and the shape tools
     * count as well.
     */
    public boolean isPenTool() {
        return ToolType.isUsingPenTool(this.toolType);
    }

    /**
     * Paints the swatch and sets the size label's text colour to the value
     * ColorUtils.contrastingTextColor returns for that swatch colour.
     */
    public void setColor(int color) {
        this.selectedColorView.findViewById(R.id.vColor).setBackgroundColor(color);
        ((TextView) this.selectedColorView.findViewById(R.id.tvSize)).setTextColor(ColorUtils.INSTANCE.contrastingTextColor(color));
    }

    /**
     * Passes one listener to each button instead of registering it on this layout, so the listener
     * must tell buttons apart by the clicked view's id. super is not called, so taps on the layout
     * itself do not reach the listener.
     */
    @Override
    public void setOnClickListener(@Nullable OnClickListener listener) {
        this.selectedColorView.setOnClickListener(listener);
        this.insertTextView.setOnClickListener(listener);
        this.penToolView.setOnClickListener(listener);
        this.clearView.setOnClickListener(listener);
        this.undoView.setOnClickListener(listener);
        this.redoView.setOnClickListener(listener);
        this.eraserView.setOnClickListener(listener);
        this.highlighterView.setOnClickListener(listener);
        this.lineArrowView.setOnClickListener(listener);
        this.lineView.setOnClickListener(listener);
        this.rectangleView.setOnClickListener(listener);
        this.rectangleFillView.setOnClickListener(listener);
        this.rectangleTranslucentView.setOnClickListener(listener);
        this.ovalView.setOnClickListener(listener);
        this.ovalFillView.setOnClickListener(listener);
        this.ovalTranslucentView.setOnClickListener(listener);
        this.fabShowDrawToolView.setOnClickListener(listener);
        this.recycleView.setOnClickListener(listener);
        this.tickView.setOnClickListener(listener);
        this.crossView.setOnClickListener(listener);

        this.settingView.setOnClickListener(listener);
        this.linkView.setOnClickListener(listener);
        this.reloadView.setOnClickListener(listener);
        this.addView.setOnClickListener(listener);
    }

    public void setOnDrawToolChangedListener(DrawToolChangedListener listener) {
        this.drawToolChangedListener = listener;
    }

    /**
     * Passes the orientation on to the floating menu's children; initViews calls it with the
     * current configuration.
     */
    public void setOrienttation(boolean isLandscape) {
        this.floatingDrawToolsMenu.setChildOrientation(isLandscape);
    }

    /**
     * Applies the stored recycleSelected to the recycle button's selected state again.
     */
    public void setRecycleData(boolean isRecycle) {
        this.recycleView.setSelected(this.recycleSelected);
    }

    /**
     * true disables redo and dims it to 0.4, and false enables it at full alpha. A later
     * updateButtonStates call overwrites both.
     */
    public void setRedoNotEnabled(boolean canRedo) {
        this.redoView.setEnabled(!canRedo);
        this.redoView.setAlpha(canRedo ? 0.4f : 1.0f);
    }

    /**
     * Replaces the swatch click listener set by setOnClickListener and makes the swatch visible.
     */
    public void setSelectColorListener(OnClickListener listener) {
        this.selectedColorView.setOnClickListener(listener);
        this.selectedColorView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the size with a px suffix; for example, 12 becomes "12px".
     */
    public void setSize(int size) {
        TextView tvSize = this.selectedColorView.findViewById(R.id.tvSize);
        tvSize.setText(size + "px");
    }

    /**
     * Changes only the stored tool; no icon, highlight or listener update follows.
     */
    public void setToolType(ToolType toolType) {
        this.toolType = toolType;
    }

    /**
     * Same rule as setRedoNotEnabled: true disables undo and dims it to 0.4.
     */
    public void setUndoNotEnabled(boolean canUndo) {
        this.undoView.setEnabled(!canUndo);
        this.undoView.setAlpha(canUndo ? 0.4f : 1.0f);
    }

    public void setUsingMoveSelector(boolean desiredState) {
        this.usingMoveSelector = desiredState;
    }

    /**
     * Sets visibility on the fab's parent, so everything in that container shows or hides with it.
     */
    public void setVisibilityButtonFabShowDrawTool(int visibility) {
        ((View) this.fabShowDrawToolView.getParent()).setVisibility(visibility);
    }

    public boolean isRecycleSelected() {
        return recycleSelected;
    }

    public boolean isShapeTool() {
        return ToolType.isUsingShapeTool(this.toolType);
    }

    /**
     * Does what setColor and setSize do, in one call.
     */
    public void setColorAndSize(int color, int size) {
        this.selectedColorView.findViewById(R.id.vColor).setBackgroundColor(color);
        ((TextView) this.selectedColorView.findViewById(R.id.tvSize)).setTextColor(ColorUtils.INSTANCE.contrastingTextColor(color));
        ((TextView) this.selectedColorView.findViewById(R.id.tvSize)).setText(size + "px");
    }

    /**
     * Maps a tool to its button and applies the visibility. Eraser, Measuring, Link and Selection
     * have no case and change nothing. SolidPen targets the pen button, which also carries the
     * icon of whichever tool was picked from the floating menu.
     */
    public void setToolVisibility(ToolType toolType, int visivility) {
        View v = null;
        switch (toolType) {
            case InsertText:
                v = insertTextView;
                break;
            case SolidPen:
                v = penToolView;
                break;
            case HighlighterPen:
                v = highlighterView;
                break;
            case Line:
                v = lineView;
                break;
            case SolidArrow:
                v = lineArrowView;
                break;
            case Oval:
                v = ovalView;
                break;
            case OvalFill:
                v = ovalFillView;
                break;
            case OvalTranslucent:
                v = ovalTranslucentView;
                break;
            case Rectangle:
                v = rectangleView;
                break;
            case RectangleFill:
                v = rectangleFillView;
                break;
            case RectangleTranslucent:
                v = rectangleTranslucentView;
                break;
            case Tick:
                v = tickView;
                break;
            case Cross:
                v = crossView;
                break;
            case Clear:
                v = clearView;
                break;
            default:
                break;
        }
        if (v != null) {
            v.setVisibility(visivility);
        }
    }

    /**
     * Any state other than VISIBLE, INVISIBLE included, counts as hidden and becomes VISIBLE;
     * VISIBLE becomes GONE.
     */
    public void toggleFloatingMenu() {
        boolean isShow = floatingDrawToolsMenu.getVisibility() != View.VISIBLE;
        floatingDrawToolsMenu.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Each tool carries its toolbar button id plus an action string and a type string. Several
     * tools share an action and differ only by type; for example, Oval and OvalFill both use
     * draw>ellipse, with types solid and fill.
     */
    public enum ToolType {
        SolidPen(R.id.vPentool, "draw>line", "solid"),
        Line(R.id.vLine, "draw>line", "solid"),
        HighlighterPen(R.id.vHighlighter, "draw>line", "highlighter"),
        InsertText(R.id.vInsertText, "draw>text", ""),
        Eraser(R.id.vEraser, "erase", ""),
        Clear(R.id.vClear, "clear", ""),
        SolidArrow(R.id.vLineArrow, "draw>arrow", ""),
        Tick(R.id.vTick, "tick", ""),
        Cross(R.id.vCross, "cross", ""),
        Oval(R.id.vOval, "draw>ellipse", "solid"),
        OvalFill(R.id.vOvalFill, "draw>ellipse", "fill"),
        OvalTranslucent(R.id.vOvalTranslucent, "draw>ellipse", "translucent"),
        Rectangle(R.id.vRectangle, "draw>rectangle", "solid"),
        RectangleFill(R.id.vRectangleFill, "draw>rectangle", "fill"),
        RectangleTranslucent(R.id.vRectangleTranslucent, "draw>rectangle", "translucent"),
        Measuring(R.id.vMeasuring, "measuring", ""),
        Link(R.id.vLink, "link", ""),
        Selection(R.id.vTouch, "selection", "selection");

        private String action;
        private String type;
        private int viewId;

        ToolType(int viewId, String action, String type) {
            this.viewId = viewId;
            this.action = action;
            this.type = type;
        }

        /**
         * Gives the tool's button id so tools can be compared by button.
         */
        static int viewIdOf(ToolType type) {
            return type.viewId;
        }

        public static boolean isNOTUsingDrawPath(ToolType toolType) {
            return toolType == Oval || toolType == OvalFill || toolType == OvalTranslucent;
        }

        public static boolean isUsingCheckMark(ToolType toolType) {
            return toolType == Tick || toolType == Cross;
        }

        public static boolean isUsingPenTool(ToolType toolType) {
            return (toolType == InsertText || toolType == Eraser) ? false : true;
        }

        public static boolean isUsingShapeTool(ToolType toolType) {
            return toolType == Rectangle || toolType == RectangleFill || toolType == RectangleTranslucent || toolType == Oval || toolType == OvalFill || toolType == OvalTranslucent;
        }

        public int getViewId() {
            return viewId;
        }

        public String getType() {
            return type;
        }

        public String getAction() {
            return action;
        }
    }

    /**
     * Called from the floating menu handler after a pick that changes the tool's button id.
     */
    public interface DrawToolChangedListener {
        void onToolTypeChanged(ToolType toolType);
    }
}
