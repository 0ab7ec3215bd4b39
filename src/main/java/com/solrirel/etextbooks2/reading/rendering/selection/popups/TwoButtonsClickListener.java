package com.solrirel.etextbooks2.reading.rendering.selection.popups;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Rect;
import android.widget.Toast;

import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.model.book.HighlightObject;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionMethods;
import com.solrirel.etextbooks2.reading.slidingPanel.AnnotationsBarController;

/**
 * Every implementation returns one of these ids from getId. UNKNOWN_ID is returned by none of the
 * classes shown.
 */
public interface TwoButtonsClickListener
{
	final String TWO_BUTTONS_LISTENER_TAG = "two_buttons_tag";
	final int UNKNOWN_ID = -1;
	final int ADD_HIGHLIGHT = 0;
	final int EDIT_HIGHLIGHT = 1;
	final int ADD_NOTE = 2;
	final int EDIT_NOTE = 3;
	final int DELETE_NOTE = 4;
	final int DELETE_EDIT_NOTE = 5;

	/**
	 * This method is invoked after click on the button with accept word on
	 * twoButtons popup. The idea of that method is to return boolean value which
	 * will be analyzed by parrent panel to find whether popup should be hidden after click
	 * or not.
	 * @return true if popup should be hidden on button accept click and false otherwise.
	 */
	boolean onLeftBtnClicked();

	/**
	 * This method is invoked after click on the button with decline word on
	 * twoButtons popup. The idea of that method is to return boolean value which
	 * will be analyzed by parrent panel to find whether popup should be hidden after click
	 * or not.
	 * @return true if popup should be hidden on button decline click and false otherwise.
	 */
	boolean onRightBtnClicked();

	/**
	 * This method is invoked when we should notify user about that his behaivour is wrong
	 * for example create highlighting but not move pointer of touch.
	 */
	void onShowWarningForLeftBtn();

	/**
	 * This method is invoked when we should notify user about that his behaivour is wrong
	 * for example create highlighting but not move pointer of touch.
	 */
	void onShowWarningForRightBtn();

	/**
	 * @return id of concrete class
	 */
	int getId();

    /**
     * For a new highlight, accept keeps it and decline deletes it. Both hide the popup.
     */
    static class AddHighlightTwoButtonsClickListener implements TwoButtonsClickListener
	{
        private final SelectionMethods selectionMethods;
		private final HighlightObject highlight;

        public AddHighlightTwoButtonsClickListener(final SelectionMethods selectionMethods, final HighlightObject highlight)
		{
            this.selectionMethods = selectionMethods;
			this.highlight = highlight;
		}

		@Override
		public boolean onLeftBtnClicked()
		{
			return true;
		}

		@Override
		public boolean onRightBtnClicked()
		{
            selectionMethods.deleteHighlight(highlight);
			return true;
		}

		@Override
		public void onShowWarningForLeftBtn()
		{
		}

		@Override
		public void onShowWarningForRightBtn()
		{
		}

		@Override
		public int getId()
		{
			return ADD_HIGHLIGHT;
		}
	}

    /**
     * For an edited highlight, accept keeps the current state and decline deletes the highlight.
     * Both hide the popup.
     */
    static class EditHighlightTwoButtonsClickListener implements TwoButtonsClickListener
	{
        private final SelectionMethods selectionMethods;
		private final HighlightObject highlight;
		private final int previousColor;

        public EditHighlightTwoButtonsClickListener(final SelectionMethods selectionMethods,
                                                    final HighlightObject highlight, final int previousColor)
		{
            this.selectionMethods = selectionMethods;
			this.highlight = highlight;
			this.previousColor = previousColor;
		}

		@Override
		public boolean onLeftBtnClicked()
		{
			return true;
		}

		@Override
		public boolean onRightBtnClicked()
		{
            selectionMethods.deleteHighlight(highlight);
			return true;
		}

		@Override
		public void onShowWarningForLeftBtn()
		{
		}

		@Override
		public void onShowWarningForRightBtn()
		{
		}

		@Override
		public int getId()
		{
			return EDIT_HIGHLIGHT;
		}
	}

    static class AddNoteTwoButtonsClickListener implements TwoButtonsClickListener
	{
        private final SelectionMethods selectionMethods;
		private final BaseDialogFragment newDialogFragment;
		private final Context context;
		private final HighlightObject note;

        public AddNoteTwoButtonsClickListener(final SelectionMethods selectionMethods,
                                              final BaseDialogFragment newDialogFragment, final Context context,
                                              final HighlightObject note)
		{
            this.selectionMethods = selectionMethods;
			this.newDialogFragment = newDialogFragment;
			this.context = context;
			this.note = note;
		}

		@Override
		public boolean onLeftBtnClicked()
		{
			// this is the handler for "ok"/"save" button of a new note dialog,
			// if there is some text for the note, it will be saved
			final String text = newDialogFragment.getText();
			// Returning false on empty text keeps the popup open; onShowWarningForLeftBtn holds
			// the matching toast.
			boolean result = false;
			if (!text.isEmpty())
			{
                selectionMethods.changeNote(note, text);
				result = true;
			}
			return result;
		}

		@Override
		public boolean onRightBtnClicked()
		{
            // Declining a new note deletes the note object that was passed in.
            selectionMethods.deleteNote(note);
			return true;
		}

		@Override
		public void onShowWarningForLeftBtn()
		{
			Toast.makeText(context, context.getResources().getString(R.string.note_warning), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onShowWarningForRightBtn()
		{
		}

		@Override
		public int getId()
		{
			return ADD_NOTE;
		}
	}

    static class EditNoteTwoButtonsClickListener implements TwoButtonsClickListener
	{
        private final SelectionMethods selectionMethods;
		private final BaseDialogFragment editNoteDialogFragment;
		private final HighlightObject note;
		private final AnnotationsBarController annotationsBarController;
		private final Context context;

        public EditNoteTwoButtonsClickListener(final SelectionMethods selectionMethods,
                                               final BaseDialogFragment editNoteDialogFragment,
                                               final HighlightObject note,
                                               final AnnotationsBarController annotationsBarController,
                                               final Context context)
		{
            this.selectionMethods = selectionMethods;
			this.editNoteDialogFragment = editNoteDialogFragment;
			this.note = note;
			this.annotationsBarController = annotationsBarController;
			this.context = context;
		}

		@Override
		public boolean onLeftBtnClicked()
		{
			final String noteText = editNoteDialogFragment.getText();
			// Same rule as adding: empty text is not saved and the popup stays open. The notes
			// list is refreshed only while its panel is visible, for the updated text to show
			// there.
			final boolean result = !noteText.isEmpty();
			if (result)
			{
                selectionMethods.changeNote(note, noteText);

				if (annotationsBarController.getPanel().isVisible())
					annotationsBarController.refreshNotesList();
			}
			return result;
		}

		@Override
		public boolean onRightBtnClicked()
		{
			// Only NoteDialogFragment has the cancel flag; other fragment types are hidden without
			// it. Hiding pauses the dialog, so the flag must be set before true is returned.
			if (editNoteDialogFragment instanceof NoteDialogFragment)
			{
				// keeps the dialog from saving the note when it pauses
				((NoteDialogFragment) editNoteDialogFragment).setCancelClicked(true);
			}
			return true;
		}

		@Override
		public void onShowWarningForLeftBtn()
		{
			Toast.makeText(context, context.getResources().getString(R.string.note_warning), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onShowWarningForRightBtn()
		{
		}

		@Override
		public int getId()
		{
			return EDIT_NOTE;
		}
	}

    static class DeleteNoteTwoButtonsClickListener implements TwoButtonsClickListener
	{
        private final SelectionMethods selectionMethods;
		private final AnnotationsBarController annotationsBarController;
		private final HighlightObject note;

        public DeleteNoteTwoButtonsClickListener(final SelectionMethods selectionMethods,
                                                 final AnnotationsBarController annotationsBarController, final HighlightObject note)
		{
            this.selectionMethods = selectionMethods;
			this.annotationsBarController = annotationsBarController;
			this.note = note;
		}

		@Override
		public boolean onLeftBtnClicked()
		{
            // The list is refreshed only while the panel is visible, so the deleted note
            // disappears from it.
            selectionMethods.deleteNote(note);

			if (annotationsBarController.getPanel().isVisible())
			{
				annotationsBarController.refreshNotesList();
			}
			return true;
		}

		@Override
		public boolean onRightBtnClicked()
		{
            // Declining the deletion goes back to the delete/edit choice popup for the same note.
            selectionMethods.showNoteDeleteEditPopup(note, new Rect(0, 0, 1, 1));
			return true;
		}

		@Override
		public void onShowWarningForLeftBtn()
		{
		}

		@Override
		public void onShowWarningForRightBtn()
		{
		}

		@Override
		public int getId()
		{
			return DELETE_NOTE;
		}

	}

    /**
     * Chooser between editing and deleting a note. Each button shows the matching dialog under the
     * shared tag "POPUP_TAG" and hides this popup.
     */
    static class DeleteEditNoteTwoButtonsClickListener implements TwoButtonsClickListener
	{
		private final BaseDialogFragment editNoteDialogFragment;
		private final BaseDialogFragment deleteNoteDialogFragment;
		private final FragmentManager fragmentManager;

        public DeleteEditNoteTwoButtonsClickListener(final BaseDialogFragment editNoteDialogFragment,
                                                     final BaseDialogFragment deleteNoteDialogFragment, final FragmentManager fragmentManager)
		{
            this.deleteNoteDialogFragment = deleteNoteDialogFragment;
            this.editNoteDialogFragment = editNoteDialogFragment;
            this.fragmentManager = fragmentManager;
		}

		@Override
		public boolean onLeftBtnClicked()
		{
			editNoteDialogFragment.show(fragmentManager, "POPUP_TAG");
			return true;
		}

		@Override
		public boolean onRightBtnClicked()
		{
			deleteNoteDialogFragment.show(fragmentManager, "POPUP_TAG");
			return true;
		}

		@Override
		public void onShowWarningForLeftBtn()
		{
		}

		@Override
		public void onShowWarningForRightBtn()
		{
		}

		@Override
		public int getId()
		{
			return DELETE_EDIT_NOTE;
		}

	}

}
