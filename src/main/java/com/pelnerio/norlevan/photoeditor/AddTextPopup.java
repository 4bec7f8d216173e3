/*
 * Shows a full-width text-entry popup pinned to the top of a window and reports the result through
 * AddTextListener. The Add button passes on the trimmed, non-empty text and then closes the popup.
 * The Cancel button reports a cancellation and then closes it. Callers set the listener, can
 * preset the text and its colour, and then call showAtView. The showing flag follows those calls
 * separately from the PopupWindow's own state.
 */
package com.pelnerio.norlevan.photoeditor;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.pelnerio.facepro.R;

public class AddTextPopup extends PopupWindow {
    EditText edt;
    private Context context;
    /**
     * Set by showAtView and cleared only by cancel and reset. Closing through the Add or Cancel
     * button calls dismiss directly, so it leaves the flag as it was.
     */
    private boolean showing = false;
    private AddTextListener listener;

    public AddTextPopup(Context context) {
        // The placeholder View and zero size are replaced in initPopup by the inflated layout and
        // the real width and height.
        super(new View(context), 0, 0, false);
        this.context = context;
        initPopup();
    }

    private void initPopup() {
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        View rootView = LayoutInflater.from(this.context).inflate(R.layout.photo_editor_add_text_popup, null);
        this.edt = rootView.findViewById(R.id.edt);
        rootView.findViewById(R.id.btAdd).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Whitespace-only input trims to an empty string, so Add then does nothing and the
                // popup stays open.
                String inputText = AddTextPopup.this.edt.getText().toString().trim();
                if (!TextUtils.isEmpty(inputText)) {
                    if (AddTextPopup.this.listener != null) {
                        AddTextPopup.this.listener.onTextAdded(inputText);
                    }
                    AddTextPopup.this.dismiss();
                }
            }
        });
        rootView.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (AddTextPopup.this.listener != null) {
                    AddTextPopup.this.listener.onTextCancelled();
                }
                AddTextPopup.this.dismiss();
            }
        });
        setContentView(rootView);
        // -1 and -2 are the LayoutParams values MATCH_PARENT and WRAP_CONTENT, giving full width
        // and content height.
        setWidth(-1);
        setHeight(-2);
        setOutsideTouchable(true);
        setFocusable(true);
        // A ColorDrawable of 0 is fully transparent, so only the inflated layout's own background
        // shows.
        setBackgroundDrawable(new ColorDrawable(0));
    }

    public void cancel() {
        this.showing = false;
        dismiss();
    }

    public String getInputText() {
        return this.edt.getText().toString();
    }

    public boolean isShowingText() {
        return this.showing;
    }

    public void reset() {
        this.showing = false;
        setInputText("");
        // -65536 is the ARGB int 0xFFFF0000, opaque red, so each reset leaves empty red text.
        setInputTextColor(-65536);
    }

    public void setListener(AddTextListener addTextListener) {
        this.listener = addTextListener;
    }

    public void setInputText(String inputText) {
        this.edt.setText(inputText);
    }

    public void setInputTextColor(int inputTextColor) {
        this.edt.setTextColor(inputTextColor);
    }

    public void showAtView(View v) {
        this.showing = true;
        // Gravity.TOP with zero offsets pins the popup to the top edge of v's window.
        showAtLocation(v, Gravity.TOP, 0, 0);
    }

    public interface AddTextListener {
        void onTextAdded(String text);

        void onTextCancelled();
    }
}
