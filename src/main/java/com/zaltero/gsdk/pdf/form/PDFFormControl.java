package com.zaltero.gsdk.pdf.form;

import com.zaltero.gsdk.PDFException;
import com.zaltero.gsdk.pdf.annots.Widget;

/**
 * A form control that is also its own Widget annotation, built on the same native handle. PDFForm
 * keeps one instance per handle. It uses the same result convention: 9999 when the handle is 0, -9
 * for bad arguments, and -14 tolerated only where noted.
 */
public class PDFFormControl extends Widget {

	private long mformControlHandle = 0;

	private PDFForm mForm = null;

	protected native String Na_getFieldName(long handle, Integer retField);

	protected native String Na_getExportValue(long handle, Integer retField);

	protected native boolean Na_isChecked(long handle, Integer retField);

	protected native boolean Na_isDefaultChecked(long handle, Integer retField);

	protected native int Na_setExportValue(long handle, String exportValue);

	protected native int Na_setChecked(long handle, boolean checked);

	protected native int Na_setDefaultChecked(long handle, boolean defaultChecked);

	protected native int Na_doJavaScriptAction(long handle, int trigger);

	/**
	 * Takes the form handle as well as the control handle, so getIndex needs both to be nonzero.
	 */
	protected native int Na_getIndex(long formHandle, long controlHandle, Integer index);

	protected PDFFormControl(PDFForm form, long handle) {
		super(handle);
		mformControlHandle = handle;
		mForm = form;
	}

	/**
	 * Returns the control handle, the same value that was passed to the Widget constructor.
	 */
	@Override
	public long getHandle() {
		return mformControlHandle;
	}

	public Widget getWidgetAnnot() {
		return this;
	}

	/**
	 * Get field name which the form control belongs to.
	 * 
	 * @return The field name.
	 * @throws PDFException
	 */
	public String getFieldName() throws PDFException {
		if (mformControlHandle == 0) {
			throw new PDFException(9999);
		}
		// A new Integer is used because the native call writes the error code into it. A shared
		// cached instance must not be used.
		Integer ret = new Integer(0);
		String fieldName = Na_getFieldName(mformControlHandle, ret);
		if (ret != 0) {
			throw new PDFException(ret);
		}
		return fieldName;
	}

	/**
	 * Get the export value of a button Widget annotation.
	 * 
	 * @return The export value
	 * @throws PDFException
	 */
	public String getExportValue() throws PDFException {
		if (mformControlHandle == 0) {
			throw new PDFException(9999);
		}
		Integer ret = new Integer(0);
		String exportValue = Na_getExportValue(mformControlHandle, ret);
		// -14 is not treated as an error here. Whatever string the native call returned is passed
		// back as is.
		if (ret != 0 && ret != -14) {
			throw new PDFException(ret);
		}
		return exportValue;
	}

	/**
	 * Get check status of the check box or radio button.
	 * 
	 * @return True means the "Checked" state is used, false means the "Off" state is used.
	 * @throws PDFException
	 */
	public boolean isChecked() throws PDFException {
		if (mformControlHandle == 0) {
			throw new PDFException(9999);
		}
		Integer ret = new Integer(0);
		boolean isChecked = Na_isChecked(mformControlHandle, ret);
		if (ret != 0) {
			throw new PDFException(ret);
		}
		return isChecked;
	}

	/**
	 * Get Default Check status of the check box or radio button.
	 * 
	 * @return True means the "Checked" state is used, false means the "Off" state is used.
	 * @throws PDFException
	 */
	public boolean isDefaultChecked() throws PDFException {
		if (mformControlHandle == 0) {
			throw new PDFException(9999);
		}
		Integer ret = new Integer(0);
		boolean isDefaultChecked = Na_isDefaultChecked(mformControlHandle, ret);
		if (ret != 0) {
			throw new PDFException(ret);
		}
		return isDefaultChecked;
	}

	/**
	 * Set export value of a button Widget annotation.
	 * 
	 * @param exportValue
	 *            The export value
	 * @throws PDFException
	 */
	public void setExportValue(String exportValue) throws PDFException {
		if (mformControlHandle == 0) {
			throw new PDFException(9999);
		}
		// An empty string is rejected the same way as null.
		if (exportValue == null || exportValue.length() < 1) {
			throw new PDFException(-9);
		}
		int ret = Na_setExportValue(mformControlHandle, exportValue);
		if (ret != 0) {
			throw new PDFException(ret);
		}
	}

	/**
	 * Set check status of the check box or radio button.
	 * 
	 * @param checked
	 *            True means the "Checked" state will be set, False means "Off" state will be set.
	 * @throws PDFException
	 */
	public void setChecked(boolean checked) throws PDFException {
		if (mformControlHandle == 0) {
			throw new PDFException(9999);
		}
		int ret = Na_setChecked(mformControlHandle, checked);
		if (ret != 0) {
			throw new PDFException(ret);
		}
	}

	/**
	 * Set Default Check status of the check box or radio button.
	 * 
	 * @param defaultChecked
	 *            True means the "Checked" state will be set as default, False means "Off" state will be set.
	 * @throws PDFException
	 */
	public void setDefaultChecked(boolean defaultChecked) throws PDFException {
		if (mformControlHandle == 0) {
			throw new PDFException(9999);
		}
		int ret = Na_setDefaultChecked(mformControlHandle, defaultChecked);
		if (ret != 0) {
			throw new PDFException(ret);
		}
	}

	/**
	 * Execute the JavaScript action of a form control in response to some specific user operations.
	 * 
	 * @param trigger
	 *            The type of the trigger event used to execute the JavaScript action, from 0 to 9.
	 * @return True means the JavaScript action is executed successfully; false means no JavaScript action associated with this form control.
	 * @throws PDFException
	 */
	public boolean doJavaScriptAction(int trigger) throws PDFException {
		if (mformControlHandle == 0) {
			throw new PDFException(9999);
		}
		// Triggers outside 0 to 9 are rejected before native code runs.
		if (trigger < 0 || trigger > 9) {
			throw new PDFException(-9);
		}
		int ret = Na_doJavaScriptAction(mformControlHandle, trigger);
		if (ret != 0 && ret != -14) {
			throw new PDFException(ret);
		}
		// -14 means no JavaScript action is attached, which yields false rather than an exception.
		return ret != -14;
	}

	/**
	 * Get index of the form control in the field.
	 * 
	 * @return The index of the form control in its field.
	 * @throws PDFException
	 */
	public int getIndex() throws PDFException {
		// The index is looked up within the owning form, so a form whose handle is 0 fails here
		// too.
		if (mformControlHandle == 0 || mForm.getHandle() == 0) {
			throw new PDFException(9999);
		}
		Integer index = new Integer(0);
		int ret = Na_getIndex(mForm.getHandle(), mformControlHandle, index);
		if (ret != 0) {
			throw new PDFException(ret);
		}
		
		return index;
	}
}
