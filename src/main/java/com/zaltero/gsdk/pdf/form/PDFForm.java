package com.zaltero.gsdk.pdf.form;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;

import com.zaltero.gsdk.PDFException;
import com.zaltero.gsdk.pdf.DefaultAppearance;
import com.zaltero.gsdk.pdf.PDFDocument;
import com.zaltero.gsdk.pdf.PDFPage;
import com.zaltero.gsdk.utils.FileHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Java wrapper around a native form handle that belongs to one PDFDocument. Fields and controls
 * are cached, so repeated lookups of the same name or control handle return the same Java object.
 * Native results follow one convention: 0 is success, and -14 means not found, which becomes null
 * or false where a method allows it. Any other nonzero code is thrown as PDFException. Local
 * checks throw 9999 when the form handle is 0 and -9 for bad arguments.
 */
public class PDFForm {

	/**
	 * 0 means there is no native form. Every public method except endFormFiller throws
	 * PDFException(9999) while this is 0, and clear() resets it to 0.
	 */
	private long mFormHandle = 0;

	private PDFDocument mDocument = null;

	/**
	 * Keyed by fully qualified field name. Reads and writes happen inside blocks synchronized on
	 * the map itself.
	 */
	protected HashMap<String, Object> mFormFileds = null;

	/**
	 * Keyed by native control handle, with one PDFFormControl per handle. Access is synchronized
	 * on the map.
	 */
	protected HashMap<Long, Object> mFormControls = null;

	/**
	 * Holds at most one filler per form; see beginFormFiller.
	 */
	private PDFFormFiller mFormFiller = null;

	/**
	 * setAlignment accepts only 0 to 2, the range these constants cover.
	 */
	public static final int ALIGNMENT_LEFT = 0;
	public static final int ALIGNMENT_CENTER = 1;
	public static final int ALIGNMENT_RIGHT = 2;

	protected native int Na_countFields(long handle, String fieldName, Integer retField);

	protected native String Na_getField(long handle, String fieldName, int index, Integer retFieldType, Integer retField);

	protected native int Na_getControlAtPos(long handle, long pageHandle, float x, float y, float nTolerance, int nFilter,
			Long retFormControl);

	protected native int Na_getControlAtDevicePos(long handle, long pageHandle, Matrix matrix, int x, int y, float nTolerance,
			int nFilter, Long retFormControl);

	protected native int Na_getDefaultAppearance(long handle, DefaultAppearance daInfo);

	protected native int Na_getAlignment(long handle, Integer retAlignment);

	protected native boolean Na_needConstructAppearances(long handle, Integer retField);

	protected native boolean Na_validateFieldName(long handle, String fieldName, int nFieldType, Integer retField);

	protected native String[] Na_getFieldsInCalculationOrder(long handle, Integer retField);

	protected native int Na_reset(long handle, String[] fieldNames, boolean bInclude);

	protected native int Na_setDefaultAppearance(long handle, DefaultAppearance daInfo);

	protected native int Na_setAlignment(long handle, int nAlignment);

	protected native int Na_setConstructAppearances(long handle, boolean bNeedConstruct);

	protected native int Na_renameField(long handle, String fieldName, String newName);

	protected native int Na_setFieldsInCalculationOrder(long handle, String[] fieldNames);

	protected native int Na_beginFormFiller(long handle, Long retFormFiller);

	protected native int Na_endFormFiller(long handle);

	protected native int Na_exportToFDF(long handle, long hFdfFile);

	protected native int Na_importFromFDF(long handle, long hFdfFile);

	protected native int Na_exportToXML(long handle, long hXmlFile);

	protected native int Na_importFromXML(long handle, long hXmlFile);

	protected PDFForm(PDFDocument doc, long handle) {
		mFormHandle = handle;
		mDocument = doc;
		mFormFileds = new HashMap<String, Object>();
		mFormControls = new HashMap<Long, Object>();
	}

	/**
	 * Reads the file mode through a non-public FileHandler method by reflection. Returns -1 if the
	 * method cannot be found or invoked. Exports then proceed as if the file were writable, and
	 * imports fail with -1 because -1 is not the read-only mode 1.
	 */
	private int getFileMode(FileHandler file) {
		int mode = -1;
		Class<FileHandler> c = FileHandler.class;
		Method m = null;
		try {
			m = c.getDeclaredMethod("getFileMode");
			// Access is opened only for this call and closed again after it.
			m.setAccessible(true);
			try {
				mode = (Integer) m.invoke(file);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			m.setAccessible(false);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return mode;
	}

	/**
	 * Empties the control cache but keeps the map usable, unlike clear(), which also drops both
	 * maps and the handle.
	 */
	private void empty() {
		synchronized (mFormControls) {
			if (mFormControls != null && !mFormControls.isEmpty()) {
				mFormControls.clear();
			}
		}
	}

	private static PDFForm getForm(PDFDocument doc, long handle) {
		PDFForm form = new PDFForm(doc, handle);
		return form;
	}

	/**
	 * After this, public methods throw 9999 because the handle is 0. Both maps become null, so the
	 * cache helpers must not be used on this instance again.
	 */
	private void clear() {
		mFormHandle = 0;
		synchronized (mFormControls) {
			mFormControls.clear();
			mFormControls = null;
		}
		synchronized (mFormFileds) {
			mFormFileds.clear();
			mFormFileds = null;
		}
	}

	/**
	 * Returns the cached wrapper for a control handle, creating and caching one on first use, so
	 * equal handles always yield the same object.
	 */
	protected PDFFormControl getFormControlFromMap(Long formControlHandle) {
		PDFFormControl formControl = null;
		synchronized (mFormControls) {
			PDFFormControl obj = (PDFFormControl) mFormControls.get(formControlHandle);
			if (obj == null) {
				obj = new PDFFormControl(this, formControlHandle);
				mFormControls.put(formControlHandle, obj);
			}
			formControl = obj;
		}
		return formControl;
	}

	public long getHandle() {
		return mFormHandle;
	}

	public PDFDocument getDocument() {
		return mDocument;
	}

	/**
	 * Count Form fields with matched fully qualified name. The indicator (wildcard) "*" is allowed in filter expression. If filter is null, all Form fields
	 * are counted.
	 * 
	 * @param filter
	 *            The filter that used to match fully qualified name, indicator "*" is allowed in filter expression, may be null.
	 * @return Number of Form fields
	 * @throws PDFException
	 */
	public int countFields(String filter) throws PDFException {
		if (mFormHandle == 0) {
			throw new PDFException(9999);
		}

		// A new Integer is used because the native call writes the count into this object and it
		// is read back afterwards. A cached instance from Integer.valueOf would be shared with
		// unrelated code.
		Integer count = new Integer(0);

		int ret = Na_countFields(mFormHandle, filter, count);
		if (ret != 0) {
			throw new PDFException(ret);
		}
		return count;
	}

	/**
	 * Get Form field with matched fully qualified name and index. The indicator (wildcard) "*" is allowed in filter expression.
	 * 
	 * @param filter
	 *            The filter that used to match fully qualified name, indicator "*" is allowed in filter expression, may be null.
	 * @param index
	 *            The field index.
	 * @return Form field, or null if the index is negative or no field is found.
	 * @throws PDFException
	 */
	public PDFFormField getField(String filter, int index) throws PDFException {
		if (mFormHandle == 0) {
			throw new PDFException(9999);
		}
		PDFFormField formfield = null;
		// A negative index returns null without calling native code.
		if (index >= 0) {
			Integer fieldType = new Integer(0);
			Integer ret = new Integer(0);

			String fieldName = Na_getField(mFormHandle, filter, index, fieldType, ret);

			// -14 means no field matches at that index. The method then returns null instead of
			// throwing.
			if (ret != 0 && ret != -14) {
				throw new PDFException(ret);
			}

			if (ret != -14) {
				// Reuse the wrapper cached under this name so callers see one object per field.
				synchronized (mFormFileds) {
					formfield = (PDFFormField) mFormFileds.get(fieldName);
					if (formfield == null) {
						formfield = new PDFFormField(this, fieldName);
						mFormFileds.put(fieldName, formfield);
					}
				}
			}

		}
		return formfield;
	}

	/**
	 * Get Form control with specified type filter at the specific position.
	 * 
	 * @param page
	 *            Page that the Form control located.
	 * @param point
	 *            The specified point, in PDF coordinate system.
	 * @param tolerance
	 *            The distance tolerance around the point.
	 * @param typeFilter
	 *            The form control type filter, from 0 to 6.
	 * @return Form control, or null if none is found.
	 * @throws PDFException
	 */
	public PDFFormControl getControlAtPos(PDFPage page, PointF point, float tolerance, int typeFilter) throws PDFException {
		if (mFormHandle == 0) {
			throw new PDFException(9999);
		}
		// typeFilter must lie in 0 to 6. A page whose handle is 0 is rejected like a null page.
		if (page == null || page.getHandle() == 0 || point == null || typeFilter < 0 || typeFilter > 6) {
			throw new PDFException(-9);
		}

		// A fresh Long is needed for the same out-parameter reason as the Integer in countFields.
		Long formControlHandle = new Long(0);
		int ret = Na_getControlAtPos(mFormHandle, page.getHandle(), point.x, point.y, tolerance, typeFilter, formControlHandle);
		if (ret != 0 && ret != -14) {
			throw new PDFException(ret);
		}
		// -14 means no control was found near the point, which yields null.
		return ret == -14 ? null : getFormControlFromMap(formControlHandle);
	}

	/**
	 * Get Form control with specified type filter at the specific device position.
	 * 
	 * @param page
	 *            Page that the Form control located.
	 * @param matrix
	 *            Matrix information.
	 * @param point
	 *            The specified point, in device coordinate system.
	 * @param tolerance
	 *            The distance tolerance around the point.
	 * @param typeFilter
	 *            The form control type filter, from 0 to 6.
	 * @return Form control, or null if none is found.
	 * @throws PDFException
	 */
	public PDFFormControl getControlAtDevicePos(PDFPage page, Matrix matrix, Point point, float tolerance, int typeFilter) throws PDFException {
		if (mFormHandle == 0) {
			throw new PDFException(9999);
		}
		if (page == null || page.getHandle() == 0 || point == null || matrix == null || typeFilter < 0 || typeFilter > 6) {
			throw new PDFException(-9);
		}

		Long formControlHandle = new Long(0);
		// The integer device coordinates are passed together with the matrix, which must not be
		// null.
		int ret = Na_getControlAtDevicePos(mFormHandle, page.getHandle(), matrix, point.x, point.y, tolerance, typeFilter, formControlHandle);
		if (ret != 0 && ret != -14) {
			throw new PDFException(ret);
		}

		return ret == -14 ? null : getFormControlFromMap(formControlHandle);
	}

	/**
	 * Get Default Appearance Information.
	 * 
	 * @return The Default Appearance Information.
	 * @throws PDFException
	 */
	public DefaultAppearance getDefaultAppearance() throws PDFException {
		if (mFormHandle == 0) {
			throw new PDFException(9999);
		}
		DefaultAppearance apperance = new DefaultAppearance();
		int ret = Na_getDefaultAppearance(mFormHandle, apperance);
		if (ret != 0) {
			throw new PDFException(ret);
		}
		return apperance;
	}

	/**
	 * Get the alignment.
	 * 
	 * @return The alignment value.
	 * @throws PDFException
	 */
	public int getAlignment() throws PDFException {
		if (mFormHandle == 0) {
			throw new PDFException(9999);
		}
		Integer alignment = new Integer(0);
		int ret = Na_getAlignment(mFormHandle, alignment);
		if (ret != 0) {
			throw new PDFException(ret);
		}
		return alignment;
	}

	/**
	 * This function get the NeedAppearances flag in AcroForm. When NeedAppearances is true, the viewer application should construct appearance stream for all
	 * field objects.
	 * 
	 * @return True means the viewer application should construct appearance stream for all field objects.
	 * @throws PDFException
	 */
	public boolean needConstructAppearances() throws PDFException {
		if (mFormHandle == 0) {
			throw new PDFException(9999);
		}
		Integer ret = new Integer(0);
		// The flag is the return value and the error code arrives in ret, so both must be checked.
		boolean flag = Na_needConstructAppearances(mFormHandle, ret);
		if (ret != 0) {
			throw new PDFException(ret);
		}
		return flag;
	}

	/**
	 * Validate the field name.
	 * 
	 * @param fieldName
	 *            The field name.
	 * @param fieldType
	 *            The field type.
	 * @return Return true if the field name does not exist in the form and is a valid name.
	 * @throws PDFException
	 */
	public boolean validateFieldName(String fieldName, int fieldType) throws PDFException {
		if (mFormHandle == 0) {
			throw new PDFException(9999);
		}
		// Empty names and field types outside 0 to 6 are rejected before the native call.
		if (fieldName == null || fieldName.isEmpty() || fieldType < 0 || fieldType > 6) {
			throw new PDFException(-9);
		}
		Integer ret = new Integer(0);
		boolean valid = Na_validateFieldName(mFormHandle, fieldName, fieldType, ret);
		if (ret != 0) {
			throw new PDFException(ret);
		}
		return valid;
	}

	/**
	 * Get the order of fields in the array that specifies the calculation order when the values of two or more fields are interdependent.
	 * 
	 * @return Names of all fields.
	 * @throws PDFException
	 */
	public String[] getFieldsInCalculationOrder() throws PDFException {
		if (mFormHandle == 0) {
			throw new PDFException(9999);
		}

		Integer ret = new Integer(0);
		String[] fields = Na_getFieldsInCalculationOrder(mFormHandle, ret);
		if (ret != 0) {
			throw new PDFException(ret);
		}
		return fields;
	}

	/**
	 * Reset Form fields to default values.
	 * 
	 * @param fieldNames
	 *            Array of the fully qualified field names of the fields to be reset, may be null.
	 * @param bInclude
	 *            The flag showing whether the fieldNames should include or exclude fields in the field array.
	 * @throws PDFException
	 */
	public void reset(String[] fieldNames, boolean bInclude) throws PDFException {
		if (mFormHandle == 0) {
			throw new PDFException(9999);
		}

		// A null fieldNames array is passed to native code unchanged.
		int ret = Na_reset(mFormHandle, fieldNames, bInclude);
		if (ret != 0) {
			throw new PDFException(ret);
		}
	}

	/**
	 * Set the Default Appearance Information.
	 * 
	 * @param appearance
	 *            The Default Appearance Information
	 * @throws PDFException
	 */
	public void setDefaultAppearance(DefaultAppearance appearance) throws PDFException {
		if (mFormHandle == 0) {
			throw new PDFException(9999);
		}

		if (appearance == null) {
			throw new PDFException(-9);
		}

		// Flag bit 1 means the font information is set and must be valid
		if ((appearance.flags & 1) == 1) {
			// With bit 1 set, fontSize must be positive (0 or -1 is rejected) and the font must
			// have a nonzero handle.
			if (appearance.fontSize <= 0 || appearance.font == null || appearance.font.getHandle() == 0) {
				throw new PDFException(-9);
			}
		}

		int ret = Na_setDefaultAppearance(mFormHandle, appearance);
		if (ret != 0) {
			throw new PDFException(ret);
		}
	}

	/**
	 * Set alignment value.
	 * 
	 * @param alignment
	 *            <ul>
	 *            <li>{@link PDFForm#ALIGNMENT_LEFT}</li>
	 *            <li>{@link PDFForm#ALIGNMENT_CENTER}</li>
	 *            <li>{@link PDFForm#ALIGNMENT_RIGHT}</li>
	 *            </ul>
	 * @throws PDFException
	 */
	public void setAlignment(int alignment) throws PDFException {
		if (mFormHandle == 0) {
			throw new PDFException(9999);
		}
		if (alignment < 0 || alignment > 2) {
			throw new PDFException(-9);
		}

		int ret = Na_setAlignment(mFormHandle, alignment);
		if (ret != 0) {
			throw new PDFException(ret);
		}
	}

	/**
	 * Set NeedAppearances flag in AcroForm. When NeedAppearances is true, the viewer application should construct appearance stream for all field objects.
	 * 
	 * @param needConstruct
	 *            True means the viewer application should construct appearance stream for all field objects.
	 * @throws PDFException
	 */
	public void setConstructAppearancesFlag(boolean needConstruct) throws PDFException {
		if (mFormHandle == 0) {
			throw new PDFException(9999);
		}

		int ret = Na_setConstructAppearances(mFormHandle, needConstruct);
		if (ret != 0) {
			throw new PDFException(ret);
		}
	}

	/**
	 * Rename a Form field.
	 * 
	 * @param fieldName
	 *            The current field name.
	 * @param newFieldName
	 *            The new field name.
	 * @return Return true if successful; false if the field is not found.
	 * @throws PDFException
	 */
	public boolean renameField(String fieldName, String newFieldName) throws PDFException {
		if (mFormHandle == 0) {
			throw new PDFException(9999);
		}

		if (fieldName == null || fieldName.isEmpty() || newFieldName == null || newFieldName.isEmpty()) {
			throw new PDFException(-9);
		}
		boolean ret = true;

		int errorCode = Na_renameField(mFormHandle, fieldName, newFieldName);
		if (errorCode != 0 && errorCode != -14) {
			throw new PDFException(errorCode);
		}

		// -14 means the field was not found, so the cache is left unchanged.
		if (errorCode == -14) {
			ret = false;// Does not find the form field
		} else {
			// Moves the cached wrapper to the new key. If none was cached, null is stored under
			// the new name. getField treats null as a miss and creates a fresh wrapper.
			synchronized (mFormFileds) {
				PDFFormField formfield = (PDFFormField) mFormFileds.get(fieldName);
				if (formfield != null) {
					mFormFileds.remove(fieldName);
				}
				mFormFileds.put(newFieldName, formfield);
			}
		}

		return ret;
	}

	/**
	 * Set the order of fields in the array that specifies the calculation order when the values of two or more fields are interdependent.
	 * 
	 * @param fieldNames
	 *            The array of all field names
	 * @return Return false if the specified field name is not found
	 * @throws PDFException
	 */
	public boolean setFieldsInCalculationOrder(String[] fieldNames) throws PDFException {
		if (mFormHandle == 0) {
			throw new PDFException(9999);
		}

		// An empty array is rejected with -9 just like null.
		if (fieldNames == null || fieldNames.length <= 0) {
			throw new PDFException(-9);
		}

		boolean ret = true;

		int errorCode = Na_setFieldsInCalculationOrder(mFormHandle, fieldNames);
		if (errorCode != 0 && errorCode != -14) {
			throw new PDFException(errorCode);
		}

		if (errorCode == -14) {
			ret = false;// Does not find the form field
		}

		return ret;
	}

	/**
	 * Begin Form filler, this function is called before filling form data.
	 * 
	 * @return PDFFormFiller object
	 * @throws PDFException
	 */
	public PDFFormFiller beginFormFiller() throws PDFException {
		if (mFormHandle == 0) {
			throw new PDFException(9999);
		}
		// A second call returns the cached filler without calling native code.
		if (mFormFiller != null) {
			return mFormFiller; // only cache one form filler per form
		} else {
			Long formFillerHandler = new Long(0);
			int ret = Na_beginFormFiller(mFormHandle, formFillerHandler);
			if (ret != 0) {
				throw new PDFException(ret);
			} else {
				mFormFiller = new PDFFormFiller(this, formFillerHandler);
				return mFormFiller;
			}
		}
	}

	/**
	 * End Form filler, this function is called after filling form data.
	 * 
	 * @throws PDFException
	 */
	public void endFormFiller() throws PDFException {
		// Checks only the filler, not mFormHandle, and passes the filler's handle rather than the
		// form's. mFormFiller is cleared afterwards, so a later beginFormFiller creates a new
		// filler.
		if (mFormFiller == null || mFormFiller.getHandle() == 0) {
			throw new PDFException(-9);
		}
		int ret = Na_endFormFiller(mFormFiller.getHandle());
		if (ret != 0) {
			throw new PDFException(ret);
		}
		mFormFiller = null;
	}

	/**
	 * Export form to FDF file.
	 * 
	 * @param fdfFile
	 *            The output FDF file object.
	 * @throws PDFException
	 */
	public void exportToFDF(FileHandler fdfFile) throws PDFException {
		if (mFormHandle == 0) {
			throw new PDFException(9999);
		}
		if (fdfFile == null || fdfFile.getHandle() == 0) {
			throw new PDFException(-9);
		}
		// Mode 1 is read-only. Export needs a file that is not read-only; import needs one that
		// is.
		if (getFileMode(fdfFile) == 1) { // The source file is "read only" mode
			throw new PDFException(-1);
		}
		int ret = Na_exportToFDF(mFormHandle, fdfFile.getHandle());
		if (ret != 0) {
			throw new PDFException(ret);
		}
	}

	/**
	 * Import form from FDF file.
	 * 
	 * @param fdfFile
	 *            The input FDF file object.
	 * @throws PDFException
	 */
	public void importFromFDF(FileHandler fdfFile) throws PDFException {
		if (mFormHandle == 0) {
			throw new PDFException(9999);
		}
		if (fdfFile == null || fdfFile.getHandle() == 0) {
			throw new PDFException(-9);
		}
		// -1 from getFileMode also fails here, since only mode 1 is accepted.
		if (getFileMode(fdfFile) != 1) { // The source file isn't "read only"
											// mode
			throw new PDFException(-1);
		}

		int ret = Na_importFromFDF(mFormHandle, fdfFile.getHandle());
		if (ret != 0) {
			throw new PDFException(ret);
		}
	}

	/**
	 * Export form to XML file.
	 * 
	 * @param xmlFile
	 *            The output XML file object.
	 * @throws PDFException
	 */
	public void exportToXML(FileHandler xmlFile) throws PDFException {
		if (mFormHandle == 0) {
			throw new PDFException(9999);
		}
		if (xmlFile == null || xmlFile.getHandle() == 0) {
			throw new PDFException(-9);
		}
		// Same rule as exportToFDF: a read-only target is refused with -1.
		if (getFileMode(xmlFile) == 1) { // The source file is "read only" mode
			throw new PDFException(-1);
		}

		int ret = Na_exportToXML(mFormHandle, xmlFile.getHandle());
		if (ret != 0) {
			throw new PDFException(ret);
		}
	}

	/**
	 * Import form from XML file.
	 * 
	 * @param xmlFile
	 *            The input XML file object.
	 * @throws PDFException
	 */
	public void importFromXML(FileHandler xmlFile) throws PDFException {
		if (mFormHandle == 0) {
			throw new PDFException(9999);
		}
		if (xmlFile == null || xmlFile.getHandle() == 0) {
			throw new PDFException(-9);
		}
		// Same rule as importFromFDF: the source must be in mode 1.
		if (getFileMode(xmlFile) != 1) { // The source file isn't "read only"
											// mode
			throw new PDFException(-1);
		}

		int ret = Na_importFromXML(mFormHandle, xmlFile.getHandle());
		if (ret != 0) {
			throw new PDFException(ret);
		}

	}

	/**
	 * Replaces any cached control for this handle so later lookups return this instance.
	 */
	private void setFormControl(PDFFormControl formControl) {
		Long handle = new Long(formControl.getHandle());
		synchronized (mFormControls) {
			mFormControls.remove(handle);
			mFormControls.put(handle, formControl);
		}
	}

	/**
	 * Replaces any cached field under this name so getField returns this instance.
	 */
	private void setFormField(PDFFormField field) {
		String fieldName = field.getName();
		synchronized (mFormFileds) {
			mFormFileds.remove(fieldName);
			mFormFileds.put(fieldName, field);
		}
	}

	/**
	 * Replaces the cached filler. beginFormFiller will return it from then on.
	 */
	private void setFormFiller(PDFFormFiller filler) {
		mFormFiller = filler;
	}
}
