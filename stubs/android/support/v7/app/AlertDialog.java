// Stand-in for the Android support library's AlertDialog and its Builder, built on android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog extends android.app.AlertDialog {

	AlertDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private final Context context;
		private CharSequence message;
		private CharSequence positiveText;
		private DialogInterface.OnClickListener positive;
		private CharSequence negativeText;
		private DialogInterface.OnClickListener negative;
		private DialogInterface.OnCancelListener cancel;

		public Builder(Context context) {
			this.context = context;
		}

		/** Sets the message. */
		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		/** Sets the positive button's text and listener. */
		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			positiveText = context.getText(textId);
			positive = listener;
			return this;
		}

		/** Sets the negative button's text and listener. */
		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			negativeText = context.getText(textId);
			negative = listener;
			return this;
		}

		/** Sets the cancel listener. */
		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			cancel = listener;
			return this;
		}

		/** Makes the dialog. */
		public AlertDialog create() {
			AlertDialog dialog = new AlertDialog(context);
			dialog.setMessage(message);
			dialog.setButton(BUTTON_POSITIVE, positiveText, positive);
			dialog.setButton(BUTTON_NEGATIVE, negativeText, negative);
			dialog.setOnCancelListener(cancel);
			return dialog;
		}
	}
}
