package com.zaltero.gsdk.pdf.form;

import android.graphics.RectF;

import com.zaltero.gsdk.PDFException;
import com.zaltero.gsdk.pdf.PDFDocument;

/**
 * Callbacks through which the form layer reaches the host application: dialogs, sound, file
 * choice, redraw, printing, page navigation, the list of open documents and their change mark,
 * mail, links, rotation, file path, form submission and named actions. A subclass must implement
 * every method. Each method receives a clientData argument first and may report failure by
 * throwing PDFException. Page indexes passed in or returned here are 0-based. print uses -1 for
 * both nStart and nEnd to mean all pages. response and browseFile return null when the user
 * cancels, so their callers must handle null. beep takes a type from 0 to 4, as listed on that
 * method.
 */
public abstract class FormActionHandler {
	/**
	 * Public, settable slot for host data, null until assigned. Nothing in this class reads it.
	 * Each callback is handed clientData as a parameter instead, so whether that argument equals
	 * this field depends on the caller.
	 */
	public Object clientData = null;

	/**
	 * Release the handler and the callback.<br>
	 * 
	 * @param clientData
	 *            Client data.
	 * @throws PDFException
	 *             If failed.
	 */
	public abstract void release(Object clientData) throws PDFException;

	/**
	 * Function to display a simple dialog box containing a message string. The loader can choose labels for the dialog buttons and
	 * specify an icon other than the standard "warning" icon that is normally displayed.<br>
	 * 
	 * @param clientData
	 *            Client data.
	 * @param msgString
	 *            Message string that will appear in the window. This parameter must be specified.
	 * @param titleString
	 *            Optional title string that will appear in the window.
	 * @param type
	 *            Integer specifying a button set, indicating whether the dialog box will display "OK", "Yes" and "No", or "Yes",
	 *            "No" and "Cancel" in that order.
	 * @param iconType
	 *            Integer specifying an icon to display in the window: an error, question, status, or warning icon.
	 * @return An integer indicating which button the user pressed to dismiss the form alert: Yes, No, Cancel or OK.
	 * @throws PDFException
	 *             If failed.
	 */
	public abstract int alert(Object clientData, String msgString, String titleString, int type, int iconType) throws PDFException;

	/**
	 * Function to play a system sound. If the current platform does not support playing beep, nothing will be done.<br>
	 * 
	 * @param clientData
	 *            Client data.
	 * @param beepType
	 *            0 Standard system warning sound;<br>
	 *            1 Error Sound;<br>
	 *            2 Question Sound;<br>
	 *            3 Status Sound;<br>
	 *            4 Warning Sound.
	 * @throws PDFException
	 *             If failed.
	 */
	public abstract void beep(Object clientData, int beepType) throws PDFException;

	/**
	 * Function to display a dialog box containing a question and an entry field for the user to reply to the question.<br>
	 * An optional "default" may be provided. This will be the string of text that appears, by default, in the text-entry field.<br>
	 * 
	 * @param clientData
	 *            Client data.
	 * @param questionString
	 *            Question string that will appear above the entry field. This must be specified. May not be null.
	 * @param titleString
	 *            Optional title string that will appear in the dialog box.
	 * @param textDefaultString
	 *            Default value of the string of characters that will appear in the entry field. May be null.
	 * @param cbLabelString
	 *            Optional label for the check box that appears below the field, or null. If null, no check box is put in the window.
	 * @param isPasswordBool
	 *            Flag that says whether to treat the string of characters in the entry field as a password. If it is true, all characters
	 *            typed or displayed are displayed as asterisks.
	 * @return String value of the string of characters entered into the text field, or null if user was pressed the Cancel button.
	 * @throws PDFException
	 *             If failed.
	 */
	public abstract String response(Object clientData, String questionString, String titleString, String textDefaultString,
			String cbLabelString, boolean isPasswordBool) throws PDFException;

	/**
	 * Function to open a dialog box to allow the user selecting a file for opening or saving data.<br>
	 * 
	 * @param clientData
	 *            Client data.
	 * @return Name of the file to be opened, or NULL to indicate that the user cancelled the operation.
	 * @throws PDFException
	 *             If failed.
	 */
	public abstract String browseFile(Object clientData) throws PDFException;

	/**
	 * Function to indicate which invalid region of a document should be redrawn / refreshed.<br>
	 * 
	 * @param clientData
	 *            Client data.
	 * @param pDocument
	 *            The current PDF document.
	 * @param pageIndex
	 *            A 0-base index to the current page.
	 * @param rcInvalid
	 *            The invalid region.
	 * @throws PDFException
	 *             If failed.
	 */
	public abstract void invalidateRect(Object clientData, PDFDocument pDocument, int pageIndex, RectF rcInvalid) throws PDFException;

	/**
	 * Function to print the document.<br>
	 * 
	 * @param clientData
	 *            Client data.
	 * @param pDocument
	 *            The current PDF document.
	 * @param bUI
	 *            Whether to show the print user interface.
	 * @param nStart
	 *            A 0-based index defining the first page of the range of pages. Set to -1 if all pages are included.
	 * @param nEnd
	 *            A 0-based index defining the second page of the range of pages. Set to -1 if all pages are included.
	 * @param bSilent
	 *            Whether to print without showing the print dialog.
	 * @param bShrinkToFit
	 *            Whether to shrink to fit the printer paper size.
	 * @param bPrintAsImage
	 *            Whether to print as image.
	 * @param bReverse
	 *            Whether output pages in reverse order
	 * @param bAnnotations
	 *            Whether to print annotations or not
	 * @throws PDFException
	 *             If failed.
	 */

	public abstract void print(Object clientData, PDFDocument pDocument, boolean bUI, int nStart, int nEnd, boolean bSilent,
			boolean bShrinkToFit, boolean bPrintAsImage, boolean bReverse, boolean bAnnotations) throws PDFException;

	/**
	 * Function to get the current page of specified document.<br>
	 * 
	 * @param clientData
	 *            Client data
	 * @param pDocument
	 *            The current PDF document.
	 * @return A 0-based index to the current page.
	 * @throws PDFException
	 *             If failed.
	 */

	public abstract int getCurrentPageIndex(Object clientData, PDFDocument pDocument) throws PDFException;

	/**
	 * Function to set the current page of specified document.<br>
	 * 
	 * @param clientData
	 *            Client data.
	 * @param pDocument
	 *            The current PDF document.
	 * @param nCurPage
	 *            A 0-based index to the current page.
	 * @throws PDFException
	 *             If failed.
	 */

	public abstract void setCurrentPageIndex(Object clientData, PDFDocument pDocument, int nCurPage) throws PDFException;

	/**
	 * Function to get the opened documents.<br>
	 * 
	 * @param clientData
	 *            Client data.
	 * @return The opened documents.
	 * @throws PDFException
	 *             If failed.
	 */

	public abstract PDFDocument[] getOpenedDocs(Object clientData) throws PDFException;

	/**
	 * Get modify status of the specified document.<br>
	 * 
	 * @param clientData
	 *            Client data.
	 * @param pDocument
	 *            The specified document.
	 * @return The Boolean indicate the modified status.
	 * @throws PDFException
	 *             If failed.
	 */

	public abstract boolean getChangeMark(Object clientData, PDFDocument pDocument) throws PDFException;

	/**
	 * Set modify status of the specified document.<br>
	 * 
	 * @param clientData
	 *            Client data.
	 * @param pDocument
	 *            The specified document.
	 * @param bChanged
	 *            The modified status.
	 * @throws PDFException
	 *             If failed.
	 */

	public abstract void setChangeMark(Object clientData, PDFDocument pDocument, boolean bChanged) throws PDFException;

	/**
	 * Send email message.<br>
	 * 
	 * @param clientData
	 *            Client data.
	 * @param pDocument
	 *            The specified document.
	 * @param bUI
	 *            Whether the mail message will be shown to user.
	 * @param toString
	 *            A semicolon or comma separated list of addressees for the To field.
	 * @param ccString
	 *            A semicolon or comma separated list of addressees for the CC field.
	 * @param bccString
	 *            A semicolon or comma separated list of addressees for the BCC field.
	 * @param subjectString
	 *            The subject heading.
	 * @param msgString
	 *            The mail message.
	 * @throws PDFException
	 *             If failed.
	 */

	public abstract void mail(Object clientData, PDFDocument pDocument, boolean bUI, String toString, String ccString, String bccString,
			String subjectString, String msgString) throws PDFException;

	/**
	 * Launch a Web link.<br>
	 * 
	 * @param clientData
	 *            Client data.
	 * @param urlPathString
	 *            Address of Web link to be launched.
	 * @throws PDFException
	 *             If failed.
	 */

	public abstract void launchURL(Object clientData, String urlPathString) throws PDFException;

	/**
	 * Get page rotation information.<br>
	 * 
	 * @param clientData
	 *            Client data.
	 * @param pDocument
	 *            The specified document.
	 * @param nIndex
	 *            The 0-based page index.
	 * @return The rotation value.
	 * @throws PDFException
	 *             If failed.
	 */

	public abstract int getRotation(Object clientData, PDFDocument pDocument, int nIndex) throws PDFException;

	/**
	 * Get the file path of current document.<br>
	 * 
	 * @param clientData
	 *            Client data.
	 * @param pDocument
	 *            The current document.
	 * @return The file path.
	 * @throws PDFException
	 *             If failed.
	 */

	public abstract String getFilePath(Object clientData, PDFDocument pDocument) throws PDFException;

	/**
	 * Submit form data.<br>
	 * 
	 * @param clientData
	 *            Client data.
	 * @param pDocument
	 *            The current document.
	 * @param formData
	 *            The form data byte array.
	 * @param urlPathString
	 *            Submit to the specified path
	 * @throws PDFException
	 *             If failed.
	 */

	public abstract void submitForm(Object clientData, PDFDocument pDocument, byte[] formData, String urlPathString) throws PDFException;

	/**
	 * Execute a named action.<br>
	 * 
	 * @param clientData
	 *            Client data.
	 * @param pDocument
	 *            The current document.
	 * @param actionNameString
	 *            The action name
	 * @throws PDFException
	 *             If failed.
	 */

	public abstract void executeNamedAction(Object clientData, PDFDocument pDocument, String actionNameString) throws PDFException;
}
