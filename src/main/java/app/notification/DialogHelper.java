/*
 * Builds and shows AlertDialogs in one pattern: each public create method starts a fresh
 * AlertDialog.Builder, lets a private helper apply title, icon and body (message, custom view,
 * plain items, single- or multi-choice list), adds buttons through setButtons and ends in
 * showDialog. showDialog creates the dialog, wires optional show and dismiss callbacks, makes it
 * cancelable by a touch outside, and shows it only when the Context is an Activity that is not
 * finishing. The helpers skip empty titles and unset icons, and a null button label leaves that
 * button out. No state is kept between calls; the returned Dialog is the caller's to keep or
 * dismiss.
 */
package app.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

public abstract class DialogHelper {

    /**
     * Adds each of the three buttons only when its label is non-null, so a null label drops the
     * button even if a listener is given; a label with a null listener gives a button that only
     * closes the dialog.
     */
    private static AlertDialog.Builder setButtons(
            AlertDialog.Builder builder,
            String okText,
            DialogInterface.OnClickListener okListener,
            String cancelText,
            DialogInterface.OnClickListener cancelListener,
            String neutralText,
            DialogInterface.OnClickListener neutralListener) {

        if (okText != null) {
            builder.setPositiveButton(okText, okListener);
        }
        if (cancelText != null) {
            builder.setNegativeButton(cancelText, cancelListener);
        }
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, neutralListener);
        }
        return builder;
    }

    /**
     * Used for custom-view dialogs; the icon is skipped for both 0 and -1, so either means no
     * icon, while other negative ids are still passed on. The view is set on every call, null
     * included.
     */
    private static AlertDialog.Builder applyTitleIconView(
            AlertDialog.Builder builder, int icon, String title, View view) {
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (icon != 0 && icon != -1) {
            builder.setIcon(icon);
        }
        builder.setView(view);
        return builder;
    }

    /**
     * Same title and icon rules as applyTitleIconView; selected is the row checked when the dialog
     * opens (-1 checks none), and onClickListener receives the index of each row the user taps.
     */
    private static AlertDialog.Builder applySingleChoice(
            AlertDialog.Builder builder,
            int icon,
            String title,
            CharSequence[] items,
            int selected,
            DialogInterface.OnClickListener onClickListener) {
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (icon != 0 && icon != -1) {
            builder.setIcon(icon);
        }
        builder.setSingleChoiceItems(items, selected, onClickListener);
        return builder;
    }

    /**
     * defaultItems gives the initial checked state by position, so it has to line up with items;
     * onMultiChoiceClickListener receives the index and new state of each toggle.
     */
    private static AlertDialog.Builder applyMultiChoice(
            AlertDialog.Builder builder,
            int icon,
            String title,
            CharSequence[] items,
            boolean[] defaultItems,
            DialogInterface.OnMultiChoiceClickListener onMultiChoiceClickListener) {
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (icon != 0 && icon != -1) {
            builder.setIcon(icon);
        }
        builder.setMultiChoiceItems(items, defaultItems, onMultiChoiceClickListener);
        return builder;
    }

    /**
     * The only public apply helper; its icon rule is stricter than the view and list helpers,
     * setting an icon only for ids above zero.
     */
    public static AlertDialog.Builder applyTitleIconMessage(
            Context context, AlertDialog.Builder builder, int icon, String title, CharSequence msg) {
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        if (icon > 0) {
            builder.setIcon(icon);
        }

        // String messages are parsed as HTML so markup such as <b>x</b> renders bold, with legacy
        // mode from API level 24 and the one-argument form before it; any other CharSequence, e.g.
        // an already styled Spanned, is set as is so its spans are not re-parsed. A null or empty
        // message leaves the message unset.
        if (!TextUtils.isEmpty(msg)) {
            if (Build.VERSION.SDK_INT >= 24) {
                if (msg instanceof String) {
                    builder.setMessage(Html.fromHtml((String) msg, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    builder.setMessage(msg);
                }
            } else {
                if (msg instanceof String) {
                    builder.setMessage(Html.fromHtml((String) msg));
                } else {
                    builder.setMessage(msg);
                }
            }
        }
        return builder;
    }

    /**
     * Same title and message handling as applyTitleIconMessage with the icon applied last; the
     * items dialog uses it for its title and icon.
     */
    private static AlertDialog.Builder applyTitleMessageIcon(
            AlertDialog.Builder builder, int icon, String title, CharSequence msg) {
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        if (!TextUtils.isEmpty(msg)) {
            if (Build.VERSION.SDK_INT >= 24) {
                if (msg instanceof String) {
                    builder.setMessage(Html.fromHtml((String) msg, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    builder.setMessage(msg);
                }
            } else {
                if (msg instanceof String) {
                    builder.setMessage(Html.fromHtml((String) msg));
                } else {
                    builder.setMessage(msg);
                }
            }
        }

        if (icon > 0) {
            builder.setIcon(icon);
        }
        return builder;
    }

    private static AlertDialog.Builder newBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    /**
     * Returns the created dialog whether or not it was shown, or null if creating or showing
     * threw, so callers must check for null.
     */
    private static Dialog showDialog(
            Context context,
            AlertDialog.Builder builder,
            DialogInterface.OnShowListener showListener,
            DialogInterface.OnDismissListener dismissListener) {
        try {
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            // The wrappers are installed on every dialog and forward only when the caller passed a
            // listener, so null show and dismiss callbacks are allowed.
            dialog.setOnShowListener(
                    new DialogInterface.OnShowListener() {

                        @Override
                        public void onShow(DialogInterface dialog) {
                            if (showListener != null) {
                                showListener.onShow(dialog);
                            }
                        }
                    });
            dialog.setOnDismissListener(
                    new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface di) {
                            if (dismissListener != null) {
                                dismissListener.onDismiss(di);
                            }
                        }
                    });
            // With any other Context, or an Activity that is finishing, the dialog is built but
            // left unshown, so no window is added to an Activity that is going away.
            if (context instanceof Activity) {
                if (!(((Activity) context).isFinishing())) {
                    dialog.show();
                }
            }
            dialog.setCanceledOnTouchOutside(true);
            return dialog;
        } catch (Exception ex) {
            // The failure is only printed; the caller just sees null.
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Custom-view dialog with at most a positive and a negative button; no neutral button is
     * offered here.
     */
    public static Dialog createViewDialog(
            Context context,
            int icon,
            String title,
            View view,
            String okText,
            DialogInterface.OnClickListener okListener,
            String cancelText,
            DialogInterface.OnClickListener cancelListener,
            DialogInterface.OnShowListener showListener,
            DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder builder = newBuilder(context);
        applyTitleIconView(builder, icon, title, view);
        setButtons(builder, okText, okListener, cancelText, cancelListener, null, null);
        return showDialog(context, builder, showListener, dismissListener);
    }

    /**
     * Message dialog and the only variant with all three buttons; msg goes through the HTML
     * handling of applyTitleIconMessage.
     */
    public static Dialog createMessageDialog(
            Context context,
            int icon,
            String title,
            CharSequence msg,
            String okButton,
            DialogInterface.OnClickListener okListener,
            String cancelButton,
            DialogInterface.OnClickListener cancelListener,
            String neutralButton,
            DialogInterface.OnClickListener neutralListener,
            DialogInterface.OnShowListener showListener,
            DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder builder = newBuilder(context);
        applyTitleIconMessage(context, builder, icon, title, msg);
        setButtons(
                builder,
                okButton,
                okListener,
                cancelButton,
                cancelListener,
                neutralButton,
                neutralListener);
        return showDialog(context, builder, showListener, dismissListener);
    }

    public static Dialog createItemsDialog(
            Context context,
            int icon,
            String title,
            CharSequence[] items,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnShowListener showListener,
            DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder builder = newBuilder(context);
        // Title and icon come from applyTitleMessageIcon, and setItems then fills the body; a tap
        // calls clickListener with the row index and closes the dialog.
        applyTitleMessageIcon(builder, icon, title, "");
        builder.setItems(items, clickListener);
        return showDialog(context, builder, showListener, dismissListener);
    }

    /**
     * Multi-choice list with optional OK and cancel buttons; toggles go to
     * onMultiChoiceClickListener, while button presses go to okListener and cancelListener.
     */
    public static Dialog createMultiChoiceDialog(
            Context context,
            int icon,
            String title,
            CharSequence[] items,
            boolean[] defaultChecked,
            String okButton,
            DialogInterface.OnClickListener okListener,
            String cancelButton,
            DialogInterface.OnClickListener cancelListener,
            DialogInterface.OnShowListener showListener,
            DialogInterface.OnDismissListener dismissListener,
            DialogInterface.OnMultiChoiceClickListener onMultiChoiceClickListener) {
        AlertDialog.Builder builder = newBuilder(context);
        applyMultiChoice(
                builder, icon, title, items, defaultChecked, onMultiChoiceClickListener);
        setButtons(builder, okButton, okListener, cancelButton, cancelListener, null, null);
        return showDialog(context, builder, showListener, dismissListener);
    }

    /**
     * Single-choice list; row taps go to onClickListener (the last parameter), button presses to
     * okListener or cancelListener.
     */
    public static Dialog createSingleChoiceDialog(
            Context context,
            int icon,
            String title,
            CharSequence[] items,
            int selected,
            String okButton,
            DialogInterface.OnClickListener okListener,
            String cancelButton,
            DialogInterface.OnClickListener cancelListener,
            DialogInterface.OnShowListener showListener,
            DialogInterface.OnDismissListener dismissListener,
            DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = newBuilder(context);
        applySingleChoice(builder, icon, title, items, selected, onClickListener);
        setButtons(builder, okButton, okListener, cancelButton, cancelListener, null, null);
        return showDialog(context, builder, showListener, dismissListener);
    }
}
