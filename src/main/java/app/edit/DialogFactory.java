/*
 * Builds and shows simple AlertDialogs, made of a message with an optional title and up to three
 * buttons, on the app's current activity. A caller gets a DialogBuilder from createBuilder and
 * chains setters that store texts and callbacks in fields. It then calls show, which posts to the
 * activity's UI thread, builds the dialog there on first use or when the activity has changed, and
 * shows it. The built dialog stays in the builder, so running the builder as a Runnable later
 * dismisses it.
 */
package app.edit;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.DialogCallback;

import de.motorpresse.ams.digimagkiosk.R;

import java.util.Objects;

/**
 * Hilfes-Klasse für das easy-anzeigen von einfachen Dialogen (Meldungen, Auswahlen,...)
 */
public class DialogFactory {

    /**
     * Holds one dialog's settings and the dialog built from them. It is an inner class, so each
     * instance belongs to a DialogFactory.
     */
    public class DialogBuilder implements Runnable {

        protected CharSequence title;
        protected CharSequence message;
        protected CharSequence positiveText;
        protected CharSequence negativeText;
        protected CharSequence neutralText;
        /**
         * Defaults to false, so unless setCancelable(true) is called the dialog can be closed only
         * with one of its buttons.
         */
        protected boolean cancelable = false;
        protected AlertDialog dialog;
        protected DialogCallback positiveListener;
        protected DialogCallback negativeListener;
        protected DialogCallback neutralListener;

        public DialogBuilder(CharSequence message) {
            this.message = message;
        }


        /**
         * Turns the stored fields into a new AlertDialog themed with the app's dialog style. Each
         * null text leaves that part out, so a builder with only a message gets a dialog without
         * title or buttons. A button with a null callback still appears and closes the dialog like
         * any AlertDialog button. A set callback runs on the click, and the dialog then closes as
         * usual.
         */
        protected AlertDialog buildDialog()
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(App.getInstance().getCurrentActivity(), R.style.AppTheme_Dialog);

            if (this.message != null) {
                builder.setMessage(this.message);
            }
            if (this.title != null) {
                builder.setTitle(this.title);
            }
            if (this.positiveText != null) {
                if (this.positiveListener != null) {

                    builder.setPositiveButton(this.positiveText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            positiveListener.call();
                        }
                    });
                }
                else {

                    builder.setPositiveButton(this.positiveText, null);
                }
            }
            if (this.negativeText != null) {
                if (this.negativeListener != null) {

                    builder.setNegativeButton(this.negativeText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            negativeListener.call();
                        }
                    });
                }
                else {

                    builder.setNegativeButton(this.negativeText, null);
                }
            }
            if (this.neutralText != null) {
                if (this.neutralListener != null) {

                    builder.setNeutralButton(this.neutralText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            neutralListener.call();
                        }
                    });
                }
                else {

                    builder.setNeutralButton(this.neutralText, null);
                }
            }
            // The back-key rule is set on the builder, but the outside-touch rule can only be set
            // on the created dialog, which is why cancelable is checked again after create.
            if (!this.cancelable) {
                builder.setCancelable(false);
            }

            final AlertDialog rDialog = builder.create();

            if (!this.cancelable) {
                rDialog.setCanceledOnTouchOutside(false);
            }

            return rDialog;
        }

        // --- Setup

        public DialogBuilder setCancelable(boolean isCancelable) {
            this.cancelable = isCancelable;
            return this;
        }

        public DialogBuilder setNeutralButton(int text, DialogCallback listener) {
            this.neutralText = App.getInstance().getText(text);
            this.neutralListener = listener;
            return this;
        }
        public DialogBuilder setNegativeButton(int text, DialogCallback listener) {
            this.negativeText = App.getInstance().getText(text);
            this.negativeListener = listener;
            return this;
        }
        public DialogBuilder setPositiveButton(int text, DialogCallback listener) {
            return setPositiveButtonText(App.getInstance().getText(text), listener);
        }
        public DialogBuilder setPositiveButtonText(CharSequence text, DialogCallback listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public DialogBuilder setTitle(int text) {
            this.title = App.getInstance().getText(text);
            return this;
        }

        // --- Zeigen

        public void show()
        {
            // Settings changed after the first show take effect only when the dialog is rebuilt.
            // Otherwise the cached dialog is shown again as it was.
            App app = App.getInstance();
            Runnable showTask = new Runnable() {
                @Override
                public void run() {
                    try {

                        Dialog current = dialog;
                        // Compares the dialog's context with the current activity by identity, so
                        // a dialog built for an activity that has since been replaced is rebuilt
                        // for the new one.
                        if (current == null || current.getContext() != App.getInstance().getCurrentActivity()) {

                            dialog = buildDialog();
                        }

                        dialog.show();

                        Objects.requireNonNull(DialogBuilder.this);
                    } catch (Throwable ex) {
                        // Errors while building or showing are only printed, so the UI-thread task
                        // never throws.
                        ex.printStackTrace();

                    }
                }
            };
            try {
                // If there is no current activity, this call throws, the error is only logged and
                // no dialog appears.
                app.getCurrentActivity().runOnUiThread(showTask);
            } catch (Throwable err) {
                App.logError("P4PLib2", "runOnUiThread EX", err);
            }
        }

        // --- Schließen

        @Override
        public void run() {
            // Dismisses the dialog from the last show. If none has been built yet, the resulting
            // NullPointerException is swallowed.
            try {
                dialog.dismiss();
            }
            catch (Throwable err) {

            }
        }
    }

    // --- Builder

    public DialogFactory.DialogBuilder createBuilder(int messageResId) {
        // The message is resolved from the resource at this point, and all other settings are left
        // to the setters.
        return new DialogFactory.DialogBuilder(App.getInstance().getString(messageResId));
    }
}
