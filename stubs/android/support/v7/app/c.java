// Stand-in for the Android support library's alert dialog (obfuscated as c) and its builder c.a, built on android.app.AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class c extends AlertDialog {

	c(Context context) {
		super(context);
	}

	public static class a {
		private final Context context;
		private CharSequence message;
		private DialogInterface.OnClickListener positive;
		private DialogInterface.OnClickListener negative;
		private DialogInterface.OnCancelListener cancel;

		public a(Context context) {
			this.context = context;
		}

		/** Sets the message. */
		public a b(CharSequence message) {
			this.message = message;
			return this;
		}

		/** Sets the positive button's listener. */
		public a a(DialogInterface.OnClickListener listener) {
			positive = listener;
			return this;
		}

		/** Sets the negative button's listener. */
		public a b(DialogInterface.OnClickListener listener) {
			negative = listener;
			return this;
		}

		/** Sets the cancel listener. */
		public a a(DialogInterface.OnCancelListener listener) {
			cancel = listener;
			return this;
		}

		/** Makes the dialog. */
		public c a() {
			c dialog = new c(context);
			dialog.setMessage(message);
			dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positive);
			dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negative);
			dialog.setOnCancelListener(cancel);
			return dialog;
		}
	}
}
