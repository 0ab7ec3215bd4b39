/*
 * Defines what runs when a note popup is cancelled. Each of the two implementations reads the
 * dialog's current text and stores it on the selected highlight through SelectionMethods. When the
 * text is empty, AddCancelListener deletes the selected note and shows a warning toast, while
 * EditCancelListner stores whatever text it gets, empty included. getId returns one of the two
 * index constants to tell the variants apart.
 */
package com.solrirel.etextbooks2.reading.rendering.selection.popups;

import android.content.Context;
import android.widget.Toast;

import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionMethods;

public interface OnCancelListener
{
	static final String CANCEL_TAG = "CANCEL_TAG";
	static final int ADD_NOTE_CANCEL_INDEX = 0;
	static final int EDIT_NOTE_CANCEL_INDEX = 1;

	void onCancel();

	int getId();

	static final class AddCancelListener implements OnCancelListener
	{
        private final SelectionMethods selectionMethods;
		private final Context context;
		private final BaseDialogFragment baseDialogFragment;

        public AddCancelListener(final SelectionMethods selectionMethods, final Context context,
                                 final BaseDialogFragment baseDialogFragment)
		{
            this.selectionMethods = selectionMethods;
			this.context = context;
			this.baseDialogFragment = baseDialogFragment;
		}

		@Override
		public void onCancel()
		{
			final String text = baseDialogFragment.getText();
			// Calls isEmpty directly, so getText must not return null. Empty text is not kept: the
			// selected note is removed instead of saved.
			if (!text.isEmpty())
			{
                selectionMethods.changeNote(selectionMethods.getSelectedHighlight(), text);
			}
			else
			{
                selectionMethods.deleteSelectedNote();
				Toast.makeText(context, context.getResources().getString(R.string.note_warning), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public int getId()
		{
			return ADD_NOTE_CANCEL_INDEX;
		}
	}

	static final class EditCancelListner implements OnCancelListener
	{
        private final SelectionMethods selectionMethods;
		private final BaseDialogFragment baseDialogFragment;

        public EditCancelListner(final SelectionMethods selectionMethods, final BaseDialogFragment baseDialogFragment)
		{
            this.selectionMethods = selectionMethods;
			this.baseDialogFragment = baseDialogFragment;
		}

		@Override
		public void onCancel()
		{
			final String text = baseDialogFragment.getText();
            // There is no empty check here, so clearing the text of an existing note stores empty
            // text on it.
            selectionMethods.changeNote(selectionMethods.getSelectedHighlight(), text);
		}

		@Override
		public int getId()
		{
			return EDIT_NOTE_CANCEL_INDEX;
		}

	}
}
