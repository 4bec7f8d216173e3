/*
 * Chip-style recipient field. setContacts rebuilds the text as contact names, each covered by an
 * image of a rendered chip and a clickable chip span. Text typed after the chips is sent to the
 * search listener after a 300 ms pause. Deleting back to a chip's end reports that chip's contact
 * to the delete listener. beforeTextChanged saves previousText and afterTextChanged saves
 * cursorPosition and currentText, which handleBackspaceTag and notifySearch then read. The touch
 * and focus listeners are wrapped so the clear icon is handled before the caller's listener.
 */
package com.pelnerio.norlevan.customview.chip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.norlevan.ngn.model.NgnContact;

import span.ContactImageSpan;
import app.util.UiHelper;

public class CustomEditText extends EditText implements TextWatcher, View.OnTouchListener, View.OnFocusChangeListener {
	public interface OnSearchListener {
		void onSearch(String keyword);
	}

	public interface OnDeleteTagListener {
		void onDeleteTag(NgnContact contact);
	}

	public interface OnShowDialogListener {
		void onShowDialog(NgnContact contact);
	}

	private ChipViewFactory chipFactory;

	private final int delayMillis = 300;

	private OnDeleteTagListener deleteTagListener;
	private OnShowDialogListener showDialogListener;

	/**
	 * Static, so every instance of this class shares one cursor position.
	 */
	private static int cursorPosition;
	private Drawable clearIcon;

	private OnFocusChangeListener focusChangeListener;

	private Handler handler = new Handler();

	private Runnable searchRunnable = new Runnable() {
		@Override
		public void run() {
			if (searchListener != null) {
				notifySearch();
			}
		}
	};

	private OnSearchListener searchListener;

	private OnTouchListener touchListener;
	private String pendingText;
	private String currentText;
	private String previousText;

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		addTextChangedListener(this);

		chipFactory = new ChipViewFactory(context);
	}

	private Bitmap renderViewToBitmap(View view) {
		// Measuring with 0 specs (UNSPECIFIED) lets the view take its content size, which then
		// sets the bitmap size.
		view.measure(0, 0);

		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
				view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.draw(c);

		return bitmap;
	}

	private BitmapDrawable viewToDrawable(View view) {
		Bitmap bitmap = renderViewToBitmap(view);
		BitmapDrawable d = new BitmapDrawable(bitmap);
		// The bounds match the bitmap size, so the image span draws the chip at its rendered size.
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		return d;
	}

	private View createChipView(NgnContact contact) {
		return chipFactory.getChipView(contact);
	}

	@Override
	public void afterTextChanged(Editable s) {
		cursorPosition = this.getSelectionStart();

		currentText = s.toString();
		
		// Removing before posting restarts the 300 ms timer on every edit, so a search runs only
		// after typing pauses.
		handler.removeCallbacks(searchRunnable);
		handler.postDelayed(searchRunnable, delayMillis);
		
		handleBackspaceTag();
	}

	// When text was deleted right at the end of a chip, reports that chip's contact as removed.
	private void handleBackspaceTag() {
		if (cursorPosition >= 0) {
			final int leftChipBoundary = getLastOffsetOfLeftSpanNearestCursor();
			final int rightChipBoundary = getFisrtOffsetOfRightSpanNearestCursor();

			final boolean newTextIsShorter = currentText.length() < previousText.length();
			
			// Shorter text means a deletion. A cursor equal to the end of the nearest chip on its
			// left means the deletion stopped right at that chip. For example, with text "Ann  "
			// and the chip covering 0..3, deleting both spaces leaves the cursor at 3.
			if (newTextIsShorter
					&& cursorPosition - leftChipBoundary == 0) {

				final int cursor = CustomEditText.cursorPosition;
				
				// Counts image spans between the start and the cursor; the last index selects the
				// chip nearest the cursor.
				final int numberOfImageSpanAfterCursor = countImageSpans(0, cursor);
				final int lastImageSpanIndex = numberOfImageSpanAfterCursor - 1;
				
				if (lastImageSpanIndex >= 0) {
					ContactImageSpan[] chipSpans = getChipSpans(0, CustomEditText.cursorPosition);
					if (chipSpans.length > 0) {
						final ContactImageSpan contactImageSpan = chipSpans[lastImageSpanIndex];
						
						final NgnContact contact = (NgnContact) contactImageSpan.getData();
						
						if (deleteTagListener != null) {
							deleteTagListener.onDeleteTag(contact);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the start of the first image span between the cursor and the end, or 0 when there is
	 * none. notifySearch treats 0 as no chip to the right.
	 */
	private int getFisrtOffsetOfRightSpanNearestCursor() {
		ImageSpan[] rightFromCursorSpans = getImageSpans(cursorPosition, length());
		int rightFromCursorOffset = 0;
		if (rightFromCursorSpans.length == 0) {
			rightFromCursorOffset = 0;
		} else {
			Spanned s = getText();
			
			ImageSpan imageSpan = rightFromCursorSpans[0];
			rightFromCursorOffset = s.getSpanStart(imageSpan);
		}
		return rightFromCursorOffset;
	}

	/**
	 * Returns the end of the last image span before the cursor, or 0 when none, so search text
	 * then starts at the beginning.
	 */
	private int getLastOffsetOfLeftSpanNearestCursor() {
		int leftFromCursorOffset;
		final ImageSpan[] leftFromCursorSpans = getImageSpans(0, cursorPosition);
		if (leftFromCursorSpans.length == 0) {
			leftFromCursorOffset = 0;
		} else {
			final ImageSpan lastImageSpanLeftFromCursor = leftFromCursorSpans[leftFromCursorSpans.length - 1];
			final Spanned s = getText();
			leftFromCursorOffset = s.getSpanEnd(lastImageSpanLeftFromCursor);
		}
		return leftFromCursorOffset;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		previousText = s.toString();
	}

	/**
	 * Appends the name plus two spaces and covers only the name with the image and click spans. It
	 * returns the offset where the next chip starts. For example, from 0 with name "Bob" the spans
	 * cover 0..3 and it returns 5. Offsets come from the from argument, not from the builder's
	 * length.
	 */
	private int appendChip(SpannableStringBuilder s, final NgnContact contact, int from) {
		final String contactName = contact.getDisplayName();
		
		if (s == null) {
			s = new SpannableStringBuilder();
		}
		
		final ClickableSpan clickableSpan = new ContactChipSpan(contact) {
			@Override
			public void onClick(View widget) {
				super.onClick(widget);
				
				if (showDialogListener != null) {
					showDialogListener.onShowDialog(contact);
				}
			}
		};

		// The factory returns one shared view, so it is turned into a bitmap immediately.
		View chipView = createChipView(contact);

		BitmapDrawable d = viewToDrawable(chipView);
		ContactImageSpan span = new ContactImageSpan(d, contact);
		s.append(contactName + "  ");
		int to = from + contactName.length();
		// Exclusive edges keep text typed next to a chip out of its spans.
		s.setSpan(span, from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.setSpan(clickableSpan, from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return to + 2;
	}

	private int countImageSpans(int start, int end) {
		return getImageSpans(start, end).length;
	}

	private ImageSpan[] getImageSpans(int start, int end) {
		Spanned s = this.getText();
		ImageSpan[] spans = s.getSpans(start, end, ImageSpan.class);
		return spans;
	}

	private ContactImageSpan[] getChipSpans(int start, int end) {
		Spanned s = this.getText();
		ContactImageSpan[] spans = s.getSpans(start, end, ContactImageSpan.class);
		return spans;
	}

	@Override
	protected MovementMethod getDefaultMovementMethod() {
		// Lets ChipMovementMethod route taps to the chip spans.
		return ChipMovementMethod.getInstance();
	}

	/**
	 * Each element must be an NgnContact, or the cast in the loop fails.
	 */
	public void setContacts(List contacts) {
		int from = 0;
		if (contacts.size() > 0) {
			SpannableStringBuilder builder = new SpannableStringBuilder();
			for (NgnContact contact : (List<NgnContact>) contacts) {
				from = appendChip(builder, contact, from);
			}

			setText(builder, BufferType.SPANNABLE);
			
			UiHelper.moveCursorToEnd(this);
		} else {
			Spannable s = getText();
			// With no contacts, the image spans are removed and the text is reset to two spaces.
			for (ImageSpan span : getImageSpans(0, this.length() - 1)) s.removeSpan(span);
			setText("  ", BufferType.SPANNABLE);
			
			UiHelper.moveCursorToEnd(this);
			
			if (cursorPosition < 0)
				return;
		}
		// Text the user was typing, saved by notifySearch, is trimmed and appended again after the
		// rebuild.
		if (!TextUtils.isEmpty(pendingText)) {
			String leftOverText = pendingText.trim();
			append(leftOverText);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			setClearIconVisible(true);
		} else {
			setClearIconVisible(false);
		}

		if (focusChangeListener != null) {
			focusChangeListener.onFocusChange(v, hasFocus);
		}
	}
	
	int scrollYAtScroll;
	int scrollYAfterDelay;
	boolean scrollSettled;
	
	// Checks 100 ms later whether the scroll position has stopped changing.
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		scrollYAtScroll = this.getScrollY();
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				scrollYAfterDelay = getScrollY();
				scrollSettled = scrollYAfterDelay == scrollYAtScroll;
			}
		}, 100);
		super.onScrollChanged(l, t, oldl, oldt);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (getCompoundDrawables()[2] != null) {

			// Index 2 is the right drawable. A touch to the right of the icon's left edge is
			// consumed. For example, with width 400, right padding 16 and icon width 48, this is x
			// > 336.
			boolean tappedX = event.getX() > (getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth());
			if (tappedX) {
				event.getAction();
				return true;
			}
		}

		if (touchListener != null) {
			return touchListener.onTouch(v, event);
		} else
			return false;
	}

	protected void setClearIconVisible(boolean visible) {
		Drawable x = visible ? clearIcon : null;
		// Keeps the left, top and bottom drawables and swaps only the right one.
		setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], x,
				getCompoundDrawables()[3]);
	}

	public void setOnDeleteTagListener(OnDeleteTagListener listener) {
		this.deleteTagListener = listener;
	}

	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener l) {
		// Stored, with this view registered in its place, so onFocusChange can forward it after
		// toggling the clear icon.
		this.focusChangeListener = l;
		super.setOnFocusChangeListener(this);
	}

	public void setOnSearchListener(OnSearchListener listener) {
		this.searchListener = listener;
	}

	public void setOnShowDialogListener(OnShowDialogListener listener) {
		this.showDialogListener = listener;
	}

	@Override
	public void setOnTouchListener(OnTouchListener l) {
		// Same wrapping as for focus, so onTouch checks the clear icon before forwarding.
		this.touchListener = l;
		super.setOnTouchListener(this);
	}

	// Passes the text typed between the nearest chips around the cursor to the search listener.
	private void notifySearch() {
		// A cursor at 0 has no typed text before it.
		if (cursorPosition > 0) {
			int leftFromCursorOffset = getLastOffsetOfLeftSpanNearestCursor();

			int rightFromCursorOffset = getFisrtOffsetOfRightSpanNearestCursor();

			if (cursorPosition > leftFromCursorOffset) {
				String searchString;
				// With no chip to the right, the search text runs from the left chip's end to the
				// cursor. For example, in "Bob  ann" with the cursor at 8 it is "  ann", searched
				// as "ann".
				if (rightFromCursorOffset == 0) {
					searchString = currentText.substring(
							leftFromCursorOffset, cursorPosition);
				} else if (cursorPosition < rightFromCursorOffset) {
					searchString = currentText.substring(
							leftFromCursorOffset, rightFromCursorOffset);
				} else {
					// Cursor at or past the right chip's start yields an empty search.
					searchString = "";
				}
				// Stored untrimmed; setContacts trims it when restoring.
				pendingText = searchString;
				searchListener.onSearch(searchString.trim());
			}
		}
	}
}
