// Stand-in for the support library's AlertDialog.Builder under the shrunk names the app calls,
// each handed to the framework builder: a() cancelable, a(View) view, a(CharSequence) title,
// b(CharSequence) message, a(listener) OK button, b(listener) Cancel button,
// a(CharSequence, listener) positive button, b(CharSequence, listener) negative button,
// a(OnCancelListener) cancel listener, b() create.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {
    private AlertDialog() {}

    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        public Builder a() {
            builder.setCancelable(true);
            return this;
        }

        public Builder a(View view) {
            builder.setView(view);
            return this;
        }

        public Builder a(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        public Builder b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public Builder a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        public Builder b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public Builder a(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public Builder b(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        public Builder a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        public android.app.AlertDialog b() {
            return builder.create();
        }
    }
}
