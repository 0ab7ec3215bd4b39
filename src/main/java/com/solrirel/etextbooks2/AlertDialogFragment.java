/*
 * Builds and shows a custom-styled modal dialog with no title. It always has a confirm button, and
 * can add a cancel button, a neutral button and a text-entry field. Settings are placed in the
 * fragment's argument Bundle under the key constants, either by the fluent Builder or by the
 * static create overloads. onCreateDialog reads that Bundle back, inflates the alert_dialog
 * layout, styles it and wires each button to run its listener and then dismiss. Click listeners
 * live only in instance fields, never in the Bundle. getEditableText reads the field that
 * onCreateDialog sets up.
 */
package com.solrirel.etextbooks2;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solrirel.etextbooks2.util.CustomTypeFace;

public class AlertDialogFragment extends DialogFragment {
    /**
     * Simple class name, available to callers as a fragment tag when showing the dialog.
     */
    public static final String DIALOG_TAG = AlertDialogFragment.class.getSimpleName();

    /**
     * Keys for drawable resource IDs. A value of 0, which is also what getInt returns for a
     * missing key, leaves the layout's own button background in place.
     */
    public static final String DIALOG_OK_BUTTON_DRAWABLE_RES = "okButtonDrawableRes";
    public static final String DIALOG_CANCEL_BUTTON_DRAWABLE_RES = "cancelButtonDrawableRes";
    public static final String DIALOG_NEUTRAL_BUTTON_DRAWABLE_RES = "neutralButtonDrawableRes";

    /**
     * Keys for the string and boolean settings that onCreateDialog reads back. A null or missing
     * ok text falls back to the close string, and a missing cancel or neutral text means that
     * button is never configured.
     */
    public static final String DIALOG_MESSAGE_KEY = "messageKey";
    public static final String DIALOG_OK_TEXT = "okTextKey";
    public static final String DIALOG_CANCEL_TEXT = "cancelTextKey";
    public static final String DIALOG_NEUTRAL_TEXT = "neutralTextKey";
    /**
     * When true, the message moves into a header and an edit field is shown in its place.
     */
    public static final String DIALOG_IS_EDITABLE_TEXT = "isEditableTextKey";
    public static final String DIALOG_ENABLE_AUTO_CORRECTION = "enableAutoCorrection";
    public static final String DIALOG_EDITABLE_TEXT_HINT = "editableTextHintKey";

    /**
     * Read at click time, so a listener set after the dialog is built still takes effect. A null
     * listener means the button only dismisses.
     */
    private OnClickListener onOkClickListener;
    private OnClickListener onCancelClickListener;
    private OnClickListener onNeutralClickListener;

    /**
     * Assigned only in editable mode inside onCreateDialog. It stays null otherwise, which
     * getEditableText checks.
     */
    private EditText editText;
    private CustomTypeFace typeFace;

    /**
     * Collects settings in its own Bundle and listeners in fields. build copies the Bundle, so
     * later setter calls or reset on the same builder do not alter dialogs it already produced. It
     * has no setter for the editable-text keys, so built dialogs never show the text field.
     */
    public static class Builder {
        private Context context;
        private Bundle args;

        private OnClickListener okClickListener;
        private OnClickListener cancelClickListener;
        private OnClickListener neutralClickListener;

        /**
         * The context is used only to resolve string resource IDs into text.
         */
        public Builder(Context context) {
            this.context = context;
            this.args = new Bundle();
        }

        /**
         * Clears every setting, including listeners, so one builder can produce an unrelated
         * dialog next.
         */
        public void reset() {
            this.args.clear();

            this.okClickListener = null;
            this.cancelClickListener = null;
            this.neutralClickListener = null;
        }

        public AlertDialogFragment build() {
            AlertDialogFragment dialog = new AlertDialogFragment();
            // Copies the mappings rather than sharing the builder's Bundle, keeping the built
            // dialog independent of later builder changes.
            dialog.setArguments(new Bundle(args));

            dialog.setOnOkClickListener(okClickListener);
            dialog.setOnNeutralClickListener(neutralClickListener);
            dialog.setOnCancelClickListener(cancelClickListener);

            return dialog;
        }

        /**
         * Resource-ID overloads throughout the builder resolve the string through the context and
         * then delegate to the String overload.
         */
        public Builder setMessage(int messageId) {
            setMessage(context.getString(messageId));

            return this;
        }

        public Builder setMessage(String message) {
            this.args.putString(DIALOG_MESSAGE_KEY, message);

            return this;
        }

        public Builder setPositiveButton(int textId, int backgroundId) {
            setPositiveButton(context.getString(textId), backgroundId);

            return this;
        }

        /**
         * Sets only the label and background. Any listener set earlier through
         * setPositiveClickListener is kept.
         */
        public Builder setPositiveButton(String text, int backgroundId) {
            this.args.putString(DIALOG_OK_TEXT, text);
            this.args.putInt(DIALOG_OK_BUTTON_DRAWABLE_RES, backgroundId);

            return this;
        }

        public Builder setPositiveClickListener(OnClickListener positiveClickListener) {
            this.okClickListener = positiveClickListener;

            return this;
        }

        public Builder setPositiveButton(int textId, int backgroundId, OnClickListener positiveClickListener) {
            setPositiveButton(context.getString(textId), backgroundId, positiveClickListener);

            return this;
        }

        /**
         * Overwrites the listener, even with null, unlike the two-argument form.
         */
        public Builder setPositiveButton(String text, int backgroundId, OnClickListener positiveClickListener) {
            this.args.putString(DIALOG_OK_TEXT, text);
            this.args.putInt(DIALOG_OK_BUTTON_DRAWABLE_RES, backgroundId);

            this.okClickListener = positiveClickListener;

            return this;
        }

        public Builder setCancelButton(int textId, int backgroundId) {
            setCancelButton(context.getString(textId), backgroundId);

            return this;
        }

        /**
         * The cancel button only appears once a non-null text is stored here.
         */
        public Builder setCancelButton(String text, int backgroundId) {
            this.args.putString(DIALOG_CANCEL_TEXT, text);
            this.args.putInt(DIALOG_CANCEL_BUTTON_DRAWABLE_RES, backgroundId);

            return this;
        }

        public Builder setCancelButton(int textId, int backgroundId, OnClickListener cancelClickListener) {
            setCancelButton(context.getString(textId), backgroundId, cancelClickListener);

            return this;
        }

        public Builder setCancelButton(String text, int backgroundId, OnClickListener cancelClickListener) {
            this.args.putString(DIALOG_CANCEL_TEXT, text);
            this.args.putInt(DIALOG_CANCEL_BUTTON_DRAWABLE_RES, backgroundId);

            this.cancelClickListener = cancelClickListener;

            return this;
        }

        public Builder setCancelClickListener(OnClickListener cancelClickListener) {
            this.cancelClickListener = cancelClickListener;

            return this;
        }

        public Builder setNeutralButton(int textId, int backgroundId) {
            setNeutralButton(context.getString(textId), backgroundId);

            return this;
        }

        /**
         * As with cancel, a non-null text is what makes the neutral button appear.
         */
        public Builder setNeutralButton(String text, int backgroundId) {
            this.args.putString(DIALOG_NEUTRAL_TEXT, text);
            this.args.putInt(DIALOG_NEUTRAL_BUTTON_DRAWABLE_RES, backgroundId);

            return this;
        }

        public Builder setNeutralClickListener(OnClickListener neutralClickListener) {
            this.neutralClickListener = neutralClickListener;

            return this;
        }

        public Builder setNeutralButton(int textId, int backgroundId, OnClickListener neutralClickListener) {
            setNeutralButton(context.getString(textId), backgroundId, neutralClickListener);

            return this;
        }

        /**
         * Replaces any neutral listener set earlier, including with null.
         */
        public Builder setNeutralButton(String text, int backgroundId, OnClickListener neutralClickListener) {
            this.args.putString(DIALOG_NEUTRAL_TEXT, text);
            this.args.putInt(DIALOG_NEUTRAL_BUTTON_DRAWABLE_RES, backgroundId);

            this.neutralClickListener = neutralClickListener;

            return this;
        }
    }

    /**
     * Uses the okbutton_background drawable and a null ok text, so the button ends up labelled
     * with the close string.
     */
    public static AlertDialogFragment create(String message) {
        return create(message, R.drawable.okbutton_background);
    }

    public static AlertDialogFragment create(String message, int okButtonDrawableRes) {
        return create(message, okButtonDrawableRes, null);
    }

    /**
     * A null okText is stored as such; onCreateDialog turns it into the close string.
     */
    public static AlertDialogFragment create(String message, int okButtonDrawableRes, String okText) {
        Bundle args = new Bundle();
        args.putString(AlertDialogFragment.DIALOG_MESSAGE_KEY, message);
        args.putInt(AlertDialogFragment.DIALOG_OK_BUTTON_DRAWABLE_RES, okButtonDrawableRes);
        args.putString(AlertDialogFragment.DIALOG_OK_TEXT, okText);
        return create(args);
    }

    /**
     * These overloads store no drawable keys, so every button keeps its layout background.
     */
    public static AlertDialogFragment create(String message, String okText, String cancelText) {
        return create(message, okText, cancelText, false, null);
    }

    public static AlertDialogFragment create(String message, String okText, String cancelText, boolean isEditableText, String editableTextHint) {
        return create(message, okText, cancelText, isEditableText, editableTextHint, false);
    }

    /**
     * Enables a cancel button when cancelText is non-null and the edit field when isEditableText
     * is true. Autocorrection is switched off unless enableAutocorrection is true.
     */
    public static AlertDialogFragment create(String message, String okText, String cancelText, boolean isEditableText, String editableTextHint, boolean enableAutocorrection) {
        Bundle args = new Bundle();
        args.putString(DIALOG_MESSAGE_KEY, message);
        args.putString(DIALOG_OK_TEXT, okText);
        args.putString(DIALOG_CANCEL_TEXT, cancelText);
        args.putBoolean(DIALOG_IS_EDITABLE_TEXT, isEditableText);
        args.putString(DIALOG_EDITABLE_TEXT_HINT, editableTextHint);
        args.putBoolean(DIALOG_ENABLE_AUTO_CORRECTION, enableAutocorrection);

        AlertDialogFragment alertDialog = new AlertDialogFragment();
        alertDialog.setArguments(args);

        return alertDialog;
    }

    /**
     * Uses the given Bundle as the arguments. Its keys should be the DIALOG_ constants above.
     */
    public static AlertDialogFragment create(Bundle args) {
        AlertDialogFragment alertDialog = new AlertDialogFragment();
        alertDialog.setArguments(args);

        return alertDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Defaults used when no arguments were set: no message, no cancel or neutral button, an ok
        // button labelled close, and no custom backgrounds.
        String message = null;
        String okText = null;
        String cancelText = null;
        String neutralText = null;
        boolean isEditableText = false;
        boolean enableAutoCorrection = false;
        String editableTextHint = null;

        int okButtonDrawableRes = 0;
        int cancelButtonDrawableRes = 0;
        int neutralButtonDrawableRes = 0;

        // Must be fetched before any setTypeface call below.
        typeFace = ETextBooksApplication.getInstance().getCustomTypeface();

        Bundle args = getArguments();
        if (args != null) {
            message = args.getString(DIALOG_MESSAGE_KEY, null);
            okText = args.getString(DIALOG_OK_TEXT);
            cancelText = args.getString(DIALOG_CANCEL_TEXT);
            neutralText = args.getString(DIALOG_NEUTRAL_TEXT);
            isEditableText = args.getBoolean(DIALOG_IS_EDITABLE_TEXT, false);
            enableAutoCorrection = args.getBoolean(DIALOG_ENABLE_AUTO_CORRECTION);
            editableTextHint = args.getString(DIALOG_EDITABLE_TEXT_HINT);

            // A missing drawable key yields 0, which the checks below treat as "keep the default
            // background".
            okButtonDrawableRes = args.getInt(DIALOG_OK_BUTTON_DRAWABLE_RES);
            cancelButtonDrawableRes = args.getInt(DIALOG_CANCEL_BUTTON_DRAWABLE_RES);
            neutralButtonDrawableRes = args.getInt(DIALOG_NEUTRAL_BUTTON_DRAWABLE_RES);
        }

        View dialogView = getActivity().getLayoutInflater()
                .inflate(R.layout.alert_dialog, null);

        Button okButton = (Button) dialogView.findViewById(R.id.alert_dialog_button_ok);
        okButton.setTypeface(typeFace.MARIAD_PRO_BOLD);
        if (okText != null) {
            okButton.setText(okText);
        } else {
            okButton.setText(R.string.close);
        }
        // Has to run after the label is set, because the width depends on the final text.
        assignWidthToOkButton(okButton);

        if (okButtonDrawableRes != 0) {
            okButton.setBackgroundResource(okButtonDrawableRes);
        }

        // The caller's listener runs before dismiss, so it can still read getEditableText. The
        // dialog closes even when no listener is set.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onOkClickListener != null) {
                    onOkClickListener.onClick(v);
                }

                dismiss();
            }
        });

        // The cancel button is only configured and made visible when a label exists; otherwise it
        // is left as the layout defines it.
        if (cancelText != null) {
            Button cancelButton = (Button) dialogView.findViewById(R.id.alert_dialog_button_cancel);
            cancelButton.setText(cancelText);
            // Cancel uses the regular face while ok and neutral use bold.
            cancelButton.setTypeface(typeFace.MARIAD_PRO_REGULAR);

            if (cancelButtonDrawableRes != 0) {
                cancelButton.setBackgroundResource(cancelButtonDrawableRes);
            }

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onCancelClickListener != null) {
                        onCancelClickListener.onClick(v);
                    }

                    dismiss();
                }
            });

            cancelButton.setVisibility(View.VISIBLE);
        }

        if (neutralText != null) {
            Button neutralButton = (Button) dialogView.findViewById(R.id.alert_dialog_button_neutral);
            neutralButton.setText(neutralText);
            neutralButton.setTypeface(typeFace.MARIAD_PRO_BOLD);
            if (neutralButtonDrawableRes != 0) {
                neutralButton.setBackgroundResource(neutralButtonDrawableRes);
            }

            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onNeutralClickListener != null) {
                        onNeutralClickListener.onClick(v);
                    }

                    dismiss();
                }
            });

            neutralButton.setVisibility(View.VISIBLE);
        }

        ((TextView) dialogView.findViewById(R.id.alert_dialog_message)).setTypeface(typeFace.MARIAD_PRO_REGULAR);
        ((TextView) dialogView.findViewById(R.id.alert_dialog_message)).setText(message);
        // In editable mode the message is hidden and shown instead in the header above the edit
        // field.
        if(isEditableText) {
            editText = (EditText) dialogView.findViewById(R.id.alert_dialog_edit_text);
            editText.setTypeface(typeFace.MARIAD_PRO_REGULAR);
            editText.setVisibility(View.VISIBLE);
            editText.setHint(editableTextHint);
            ((TextView) dialogView.findViewById(R.id.alert_dialog_message)).setVisibility(View.GONE);
            ((TextView) dialogView.findViewById(R.id.alert_dialog_header_text)).setTypeface(typeFace.MARIAD_PRO_REGULAR);
            ((TextView) dialogView.findViewById(R.id.alert_dialog_header_text)).setText(message);
            dialogView.findViewById(R.id.alert_dialog_header_layout).setVisibility(View.VISIBLE);

            // Only when autocorrection is off is the input type forced to plain text without
            // suggestions; otherwise the layout's input type stays.
            if(!enableAutoCorrection) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
        }

        // A plain Dialog with no title that cannot be dismissed by touching outside it.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(false);

        final Window dialogWindow = dialog.getWindow();
        final WindowManager.LayoutParams windowParams = dialogWindow.getAttributes();
        //set Layout
        windowParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // Anchors the window at top centre, shifted down by a dimension. Width and height are
        // taken from the rectangle_9 drawable's minimum size so the window matches that background
        // image.
        windowParams.y = (int) ETextBooksApplication.getInstance().getResources().getDimension(R.dimen.dp_148_large_194_xlarge);
        windowParams.width = ETextBooksApplication.getInstance().getResources().getDrawable(R.drawable.rectangle_9).getMinimumWidth();
        windowParams.height = ETextBooksApplication.getInstance().getResources().getDrawable(R.drawable.rectangle_9).getMinimumHeight();
        dialogWindow.setAttributes(windowParams);
        // A transparent window background leaves only the inflated layout's own visuals showing.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    /**
     * Labels equal to the ok, delete or update strings get the narrower dp_63 width and every
     * other label gets the wider dp_78 width. For example, the close fallback takes the wider
     * width.
     */
    private void assignWidthToOkButton(Button okButton){
        String okBtnText = (String) okButton.getText();
        ViewGroup.LayoutParams lp = okButton.getLayoutParams();
        if(okBtnText.equals(getString(R.string.ok)) || okBtnText.equals(getString(R.string.delete)) || okBtnText.equals(getString(R.string.update))){
            lp.width = (int) getResources().getDimension(R.dimen.dp_63_large_84_xlarge);
        }else {
            lp.width = (int) getResources().getDimension(R.dimen.dp_78_large_104_xlarge);
        }
    }

    /**
     * Can be called before or after onCreateDialog, since the button handlers read these fields on
     * each click.
     */
    public void setOnOkClickListener(OnClickListener listener) {
        this.onOkClickListener = listener;
    }

    public void setOnCancelClickListener(OnClickListener listener) {
        this.onCancelClickListener = listener;
    }

    public void setOnNeutralClickListener(OnClickListener listener) {
        this.onNeutralClickListener = listener;
    }

    /**
     * Returns the typed text only when the edit field was set up and is visible. It returns null
     * for non-editable dialogs or before onCreateDialog has run.
     */
    public String getEditableText(){
        if(editText != null && editText.getVisibility() == View.VISIBLE){
            return editText.getText().toString();
        }else {
            return null;
        }
    }
}
