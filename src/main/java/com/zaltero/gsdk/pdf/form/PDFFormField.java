/*
 * Wraps one named field of a form as a thin Java front over native calls. Each method other than
 * getName first checks that the field name is non-empty and the owning form's handle is non-zero,
 * then validates its arguments, then calls a matching Na_ method with the form handle and field
 * name. Results come back either as the native status or through a boxed out-parameter (Integer,
 * Long, Boolean) or a DefaultAppearance. A status other than 0 raises PDFException with that code,
 * though most methods accept -14 and turn it into null, -1 or false. Beyond the form reference and
 * the name, nothing is kept on the Java side, so every call reads or changes the form's current
 * native state.
 */
package com.zaltero.gsdk.pdf.form;

import com.zaltero.gsdk.PDFException;
import com.zaltero.gsdk.pdf.DefaultAppearance;
import com.zaltero.gsdk.pdf.PDFPage;
import com.zaltero.gsdk.pdf.action.PDFAction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PDFFormField {
	/** Field flag */
	public final static int FLAG_READONLY 					= 0x01;
	public final static int FLAG_REQUIRED 					= 0x02;
	public final static int FLAG_NOEXPORT	 				= 0x04;
	/** Text field flag */
	public final static int FLAG_TEXT_MULTILINE 			= 0x100;
	/**
	 * Text flags reuse bits 0x100 to 0x800 that the button, combo-box and list-box flags also use
	 * (0x100 appears four times), so a word from getFlags reads correctly only once getType has
	 * told which group applies; the field-level bits 0x01 to 0x04 don't overlap them.
	 */
	public final static int FLAG_TEXT_PASSWORD 				= 0x200;
	public final static int FLAG_TEXT_DONOTSCROLL 			= 0x400;
	public final static int FLAG_TEXT_COMB 					= 0x800;
	/** Button field flag */
	public final static int FLAG_BUTTON_NOTOGGLETOOFF 		= 0x100;
	public final static int FLAG_BUTTON_RADIOSINUNISON 		= 0x200;
	/** ComboBox flag */
	public final static int FLAG_COMBO_EDIT 				= 0x100;
	/** ListBox field flag */
	public final static int FLAG_CHOICE_MULTISELECT 		= 0x100;
	
	/** Trigger flag */
	public final static int TRIGGER_FORMFIELD_KS			= 0x00;
	/**
	 * countActions, getAction, setAction, insertAction, removeAction and removeAllActions bound
	 * the trigger by KS below and FC above, so 4 or -1 throws -9 before any native call; a new
	 * trigger value must fall inside these bounds or the checks must move.
	 */
	public final static int TRIGGER_FORMFIELD_WF			= 0x01;
	public final static int TRIGGER_FORMFIELD_WV			= 0x02;
	public final static int TRIGGER_FORMFIELD_FC			= 0x03;//calculate
	
	/** Align flag */
	public final static int ALIGNMENT_LEFT					= 0x00;
	/**
	 * setAlignment accepts only LEFT through RIGHT, 0 to 2, while getAlignment returns the native
	 * value without that check.
	 */
	public final static int ALIGNMENT_CENTER				= 0x01;
	public final static int ALIGNMENT_RIGHT					= 0x02;

	/** Field type */
	public final static int TYPE_UNKNOWN 					= 0;
	public final static int TYPE_PUSHBUTTON					= 1;
	public final static int TYPE_CHECKBOX 					= 2;
	public final static int TYPE_RADIOBUTTON 				= 3;
	public final static int TYPE_COMBOBOX 					= 4;
	public final static int TYPE_LISTBOX 					= 5;
	public final static int TYPE_TEXTFIELD 					= 6;
	/** Exposed to developers */
	public static class KeyStrokeEvent{
		/**
		 * validateKeyStrokeEvent requires 0 <= start <= end and, when currentValue is non-null,
		 * end no greater than its length; on success it overwrites currentValue with the native
		 * result.
		 */
		public String currentValue      = null;
		public String inputValue        = null;
		public int 	  start				= 0;
		public int    end				= 0;
		public boolean willCommit       = false;
	}
	/** Exposed to developers */
	public static class ChoiceOption{
		/**
		 * Arrays of these come from the native call in getOptions and go to the native call in
		 * setOption; the Java code here reads none of their fields.
		 */
		public String optionValue       = null; 
		public String optionLabel       = null;
		public boolean selected         = false;
		public boolean defaultSelected  = false;
	}
	
	/**
	 * Dereferenced without a null check by each method other than getName, so a null form surfaces
	 * as NullPointerException rather than PDFException.
	 */
	private PDFForm 		mForm 			= null;
	/**
	 * A null or empty name makes every call other than getName throw 9999, and that check runs
	 * before any argument check, so it wins over -9.
	 */
	private String 			mFieldName 		= null;
	/**
	 * Create a form field of the given form by field name.
	 * 
	 */
	protected PDFFormField( PDFForm pdfForm ,String fieldName )
	{
		mForm = pdfForm;
		mFieldName = fieldName;
	}
	/**
	 * Get form field name
	 */
	public String getName()
	{
		return mFieldName;
	}
	public int countActions( int trigger ) throws PDFException
	{
		if (mFieldName == null || 0 == mFieldName.length() ||
				mForm.getHandle() == 0) throw new PDFException( 9999 );
		if (trigger < TRIGGER_FORMFIELD_KS || trigger > TRIGGER_FORMFIELD_FC)
			throw new PDFException(-9);
		// Made with new rather than autoboxing, so it is a distinct object and not a cached shared
		// instance; the method returns whatever it holds after the native call, -1 if that call
		// leaves it unchanged.
		Integer count = new Integer(-1);
		int ret = Na_countActions(mForm.getHandle(), mFieldName, trigger, count);
		// -14 is not an error here: the count is still returned, so an untouched initial value
		// yields -1.
		if (ret != 0 && ret != -14)
			throw new PDFException(ret);
		
		return count;
	}
	
	protected native int 	Na_countActions(long formHandle, String field, int trigger, Integer ret);
	
	public PDFAction getAction( int trigger,int index ) throws PDFException
	{
		PDFAction action = null;
		if( null == mFieldName || 0 == mFieldName.length() || 0 == mForm.getHandle())
			throw new PDFException( 9999 );
		
		if( trigger < TRIGGER_FORMFIELD_KS || trigger > TRIGGER_FORMFIELD_FC )
			throw new PDFException( -9 );
		
		// A negative index skips the native call and returns null, the same result as a -14
		// status.
		if( index >= 0 ){
			
			Long hAction = new Long(0);
			
			int ret = Na_getAction(mForm.getHandle(), mFieldName, trigger, index, hAction);
			if (ret != 0 && ret != -14) {
				throw new PDFException(ret);
			}
			if (ret != -14) {
				// PDFAction is created through its non-public factory method
				Class<PDFAction> PDFActionClass = PDFAction.class;
				try {
					// The factory is looked up as a declared method taking a primitive long;
					// invoke is given null as receiver and unboxes hAction to that long.
					Method method = PDFActionClass.getDeclaredMethod("getAction",long.class);
					method.setAccessible(true);
					// Any reflective failure only prints its stack trace and leaves action null,
					// so callers cannot tell it from a missing action.
					try {
						action = (PDFAction)method.invoke(null,hAction);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
					// Runs even when invoke failed, because those exceptions are caught inside, so
					// the accessibility flag on this Method is reset on both paths.
					method.setAccessible(false);
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
			}
		}
		return action;
	}
	
	protected native int 	Na_getAction(long formHandle, String field, int trigger, int index, Long action);

	public int getAlignment() throws PDFException
	{
		if (mFieldName == null || 0 == mFieldName.length() ||
				mForm.getHandle() == 0) throw new PDFException( 9999 );
		Integer alignment = new Integer(-1);
		int ret = Na_getAlignment(mForm.getHandle(), mFieldName, alignment);
		if (ret != 0 && ret != -14)
			throw new PDFException(ret);
		// Returns the out-value as written, -1 if unset; nothing here checks that it lies in 0 to
		// 2.
		return alignment;
	}
	
	protected native int 	Na_getAlignment(long formHandle, String field, Integer alignment);
	
	public int getFlags() throws PDFException
	{
		if (mFieldName == null || 0 == mFieldName.length() ||
				mForm.getHandle() == 0) throw new PDFException( 9999 );
		Integer flag = new Integer(0);
		int ret = Na_getFlags(mForm.getHandle(), mFieldName, flag);
		// Only 0 is accepted here; -14 throws, unlike getType or getAlignment, and an untouched
		// out-value gives 0, no flags set.
		if (ret != 0)
			throw new PDFException(ret);
		
		return flag;
	}
	
	protected native int 	Na_getFlags(long formHandle, String field, Integer flags);
	
	public int getType() throws PDFException
	{
		if (mFieldName == null || 0 == mFieldName.length() ||
				mForm.getHandle() == 0) throw new PDFException( 9999 );
		Integer type = new Integer(0);
		int ret = Na_getType(mForm.getHandle(), mFieldName, type);
		// On -14 the untouched initial 0 comes back, which equals TYPE_UNKNOWN.
		if (ret != 0 && ret != -14)
			throw new PDFException(ret);
		
		return type;
	}
	
	protected native int 	Na_getType(long formHandle, String field, Integer type);
	
	public String getDefaultValue() throws PDFException
	{
		if (mFieldName == null || 0 == mFieldName.length() ||
				mForm.getHandle() == 0) throw new PDFException( 9999 );
		// Here the boxed Integer carries the status rather than the result, since the string is
		// the return value; the comparisons below unbox it.
		Integer ret = new Integer(0);
		String value = Na_getDefaultValue(mForm.getHandle(), mFieldName, ret);
		// On -14 the string is returned as the native call gave it, with no forced null as in
		// getAlternateName.
		if (ret != 0 && ret != -14)
			throw new PDFException(ret);
		
		return value;
	}
	
	protected native String 	Na_getDefaultValue(long formHandle, String field, Integer ret);
	
	public String getValue() throws PDFException
	{
		if (mFieldName == null || 0 == mFieldName.length() ||
				mForm.getHandle() == 0) throw new PDFException( 9999 );
		Integer ret = new Integer(0);
		String value = Na_getValue(mForm.getHandle(), mFieldName, ret);
		if (ret != 0 && ret != -14)
			throw new PDFException(ret);
		
		return value;
	}
	
	protected native String Na_getValue(long formHandle, String field, Integer ret);
	
	public int countControls( PDFPage pdfPage ) throws PDFException
	{
		if (mFieldName == null || 0 == mFieldName.length() ||
				mForm.getHandle() == 0)
			throw new PDFException( 9999 );
		
		// This check follows the field check, so a field whose form has no handle reports 9999
		// even when the page is null too.
		if (null == pdfPage || 0 == pdfPage.getHandle()) 
			throw new PDFException( -9 );
		Integer count = new Integer(0);
		int ret = Na_countControls(mForm.getHandle(), pdfPage.getHandle(), mFieldName, count);
		if (ret != 0 && ret != -14)
			throw new PDFException(ret);
		
		return count;
	}
	
	protected native int 	Na_countControls(long formHandle, long pageHandle, String field, Integer count);
	
	public PDFFormControl getControl( PDFPage pdfPage, int index ) throws PDFException
	{
		if( null == mFieldName || 0 == mFieldName.length() || 0 == mForm.getHandle())
			throw new PDFException( 9999 );
		
		if (null == pdfPage || 0 == pdfPage.getHandle()) 
			throw new PDFException( -9 );
		
		PDFFormControl control = null;
		// A negative index returns null with no native call, matching the -14 outcome.
		if( index >= 0 ){
			Long hControl = new Long(0);
			int ret = Na_getControl(mForm.getHandle(), pdfPage.getHandle(), mFieldName, index, hControl);
			if( ret != 0 && ret != -14 )
				throw new PDFException( ret );
			if( ret != -14 ){
				// The raw handle is not wrapped here; it is handed to the owning form's
				// getFormControlFromMap, whose result is returned.
				control = mForm.getFormControlFromMap(hControl);
			}
		}
		return control;
	}
	
	protected native int 	Na_getControl(long formHandle, long pageHandle, String field, int index, Long control);
	
	public DefaultAppearance getDefaultAppearance() throws PDFException
	{
		if( null == mFieldName || 0 == mFieldName.length() || 0 == mForm.getHandle())
			throw new PDFException( 9999 );
		
		DefaultAppearance apperance = new DefaultAppearance();
		int ret = Na_getDefaultAppearance(mForm.getHandle(), mFieldName, apperance);
		if (ret != 0 && ret != -14)
			throw new PDFException(ret);
		// On -14 the object passed to the native call is dropped and null returned, so callers
		// must null-check.
		if (ret == -14)
			apperance = null;
		
		return apperance;
	}
	
	protected native int 	Na_getDefaultAppearance(long formHandle, String field, DefaultAppearance da);
	
	public String getAlternateName() throws PDFException
	{
		if( null == mFieldName || 0 == mFieldName.length() || 0 == mForm.getHandle())
			throw new PDFException( 9999 );
		
		Integer ret = new Integer(0);
		String alternateName = Na_getAlternateName(mForm.getHandle(), mFieldName, ret);
		// -14 forces null whatever string the native call returned.
		if (ret == -14)
		{
			alternateName = null;
		}
		else if (ret != 0 && ret != -14)
			throw new PDFException(ret);
		return alternateName;
	}
	
	protected native String Na_getAlternateName(long formHandle, String field, Integer ret);
	
	public String getMappingName() throws PDFException
	{
		if( null == mFieldName || 0 == mFieldName.length() || 0 == mForm.getHandle())
			throw new PDFException( 9999 );
		Integer ret = new Integer(0);
		String mappingName = Na_getMappingName(mForm.getHandle(), mFieldName, ret);
		if (ret == -14)
		{
			mappingName = null;
		}
		else if (ret != 0 && ret != -14)
			throw new PDFException(ret);
		return mappingName;
	}
	
	protected native String 	Na_getMappingName(long formHandle, String field, Integer ret);
	
	public int getMaxLen() throws PDFException
	{
		if( null == mFieldName || 0 == mFieldName.length() || 0 == mForm.getHandle())
			throw new PDFException( 9999 );
		
		Integer len = new Integer( -1 );
		int ret = Na_getMaxLen(mForm.getHandle(), mFieldName, len);
		// -14 forces -1 even if the native call wrote another value; with status 0 the written
		// value is returned, or -1 if none was written.
		if( ret == -14){
			len = -1;
		}else if( ret != 0 && ret != -14 )
			throw new PDFException( ret );
		return len;
	}
	
	protected native int 	Na_getMaxLen(long formHandle, String field, Integer maxLen);
	
	public ChoiceOption[] getOptions() throws PDFException
	{
		if (mFieldName == null || 0 == mFieldName.length() ||
				mForm.getHandle() == 0) throw new PDFException( 9999 );
		Integer ret = new Integer(0);
		ChoiceOption[] option = Na_getOptions(mForm.getHandle(), mFieldName, ret);
		// -14 forces null regardless of any array the native call returned.
		if (ret == -14)
		{
			option = null;
		}
		else if (ret != 0 && ret != -14)
			throw new PDFException(ret);
		return option;
	}
	
	protected native ChoiceOption[] 	Na_getOptions(long formHandle, String field, Integer ret);
	
	public int getTopVisibleIndex() throws PDFException
	{
		if( null == mFieldName || 0 == mFieldName.length() || 0 == mForm.getHandle())
			throw new PDFException( 9999 );
		
		Integer index = new Integer( -1 );
		int ret = Na_getTopVisibleIndex(mForm.getHandle(), mFieldName, index);
		// Same -14 rule as getMaxLen: the result becomes -1.
		if( ret == -14){
			index = -1;
		}else if( ret != 0 && ret != -14 )
			throw new PDFException( ret );
		return index;
	}
	
	protected native int 	Na_getTopVisibleIndex(long formHandle, String field, Integer index);
	
	public boolean  setAction( int trigger, int index, PDFAction pdfAction )  throws PDFException
	{
		if( null == mFieldName || 0 == mFieldName.length() || 0 == mForm.getHandle())
			throw new PDFException( 9999 );
		
		// Only the action's handle crosses to native code, so a PDFAction whose handle is 0 is
		// rejected with -9 along with a bad trigger.
		if( trigger < TRIGGER_FORMFIELD_KS || trigger > TRIGGER_FORMFIELD_FC || null == pdfAction || 0L == pdfAction.getHandle())
			throw new PDFException( -9 );
		
		// A negative index returns false without a native call, the same as a -14 status, so false
		// does not tell which happened.
		if( index < 0 )
			return false;
		int ret = Na_setAction(mForm.getHandle(), mFieldName, trigger, index, pdfAction.getHandle());
		if( ret != 0 && ret != -14 )
			throw new PDFException( ret );
		// true only on status 0; every other status except -14 has already thrown.
		return ret==-14?false:true;
	}
	
	protected native int 	Na_setAction(long formHandle, String field, int trigger, int index, long action);

	public boolean  insertAction( int trigger, int index, PDFAction pdfAction )  throws PDFException
	{
		if( null == mFieldName || 0 == mFieldName.length() || 0 == mForm.getHandle())
			throw new PDFException( 9999 );
		
		if( trigger < TRIGGER_FORMFIELD_KS || trigger > TRIGGER_FORMFIELD_FC || null == pdfAction || 0L == pdfAction.getHandle())
			throw new PDFException( -9 );
		
		// Same checks and return rule as setAction; only the native call differs.
		if( index < 0 )
			return false;
		
		int ret = Na_insertAction(mForm.getHandle(), mFieldName, trigger, index, pdfAction.getHandle());
		if( ret != 0 && ret != -14 )
			throw new PDFException( ret );
		return ret==-14?false:true;
	}
	
	protected native int 	Na_insertAction(long formHandle, String field, int trigger, int index, long action);
	
	public boolean removeAction( int trigger, int index ) throws PDFException
	{
		if( null == mFieldName || 0 == mFieldName.length() || 0 == mForm.getHandle())
			throw new PDFException( 9999 );
		if( trigger < TRIGGER_FORMFIELD_KS || trigger > TRIGGER_FORMFIELD_FC )
			throw new PDFException( -9 );
		
		if( index < 0 )
			return false;
		int ret = Na_removeAction(mForm.getHandle(), mFieldName, trigger, index);
		if( ret != 0 && ret != -14 )
			throw new PDFException( ret );
		return ret==-14?false:true;
	}
	
	protected native int 	Na_removeAction(long formHandle, String field, int trigger, int index);
	
	public boolean removeAllActions( int trigger ) throws PDFException
	{
		if( null == mFieldName || 0 == mFieldName.length() || 0 == mForm.getHandle())
			throw new PDFException( 9999 );
		if( trigger < TRIGGER_FORMFIELD_KS || trigger > TRIGGER_FORMFIELD_FC )
			throw new PDFException( -9 );
		
		// No index here, so the only argument check is the trigger range.
		int ret = Na_removeAllActions(mForm.getHandle(), mFieldName, trigger);
		if( ret != 0 && ret != -14 )
			throw new PDFException( ret );
		return ret==-14?false:true;
	}
	
	protected native int 	Na_removeAllActions(long formHandle, String field, int trigger);
	
	public boolean validateValue(String value) throws PDFException
	{
		if( null == mFieldName || 0 == mFieldName.length() || 0 == mForm.getHandle())
			throw new PDFException( 9999 );
		// An empty string is rejected with -9 like null, before any native call.
		if( null == value || value.length() == 0 )
			throw new PDFException( -9 );
		
		Boolean b = new Boolean( false );
		int ret = Na_validateValue(mForm.getHandle(), mFieldName, value, b);
		// Only 0 is accepted, so -14 throws here; the verdict comes through the boxed Boolean,
		// false if the native call leaves it unchanged.
		if( ret != 0 )
			throw new PDFException( ret);
		return b;
	}
	
	protected native int 	Na_validateValue(long formHandle, String field, String value, Boolean b);
	
	public boolean validateKeyStrokeEvent( KeyStrokeEvent event ) throws PDFException
	{
		if( null == mFieldName || 0 == mFieldName.length() || 0 == mForm.getHandle())
			throw new PDFException( 9999 );
		if( null == event || event.start > event.end || event.start < 0 || event.end < 0 )
			throw new PDFException( -9 );
		if( null != event.currentValue ){
			// With currentValue "abc" (length 3), start 1 and end 3 pass while end 4 throws -9;
			// start 3, end 3 is an empty range at the end and passes. A null currentValue skips
			// this check.
			if( event.start > event.currentValue.length() || event.end > event.currentValue.length())
				throw new PDFException( -9 );
		}
    	
    	Integer ret = new Integer(0);
    	Boolean rc = new Boolean( false );
    	// Three outputs: the returned string becomes the new current value, rc is the verdict and
    	// ret the status.
    	String value = Na_validateKeyStrokeEvent(mForm.getHandle(), mFieldName, event, rc, ret);
    	
    	// The event is updated only after the result is checked. currentValue is therefore kept
    	// when the call throws.

    	if( ret != 0 ){
    		throw new PDFException( ret );
    	}
    	// Overwrites the caller's event with whatever string came back, null included.
    	event.currentValue = value;
    	return rc;
	}

	protected native String Na_validateKeyStrokeEvent(long formHandle, String field, KeyStrokeEvent event, Boolean rc, Integer ret);
	
	public void calculate() throws PDFException
	{
		if( null == mFieldName || 0 == mFieldName.length() || 0 == mForm.getHandle())
			throw new PDFException( 9999 );
		
		int ret = Na_calculate(mForm.getHandle(), mFieldName);
		// Only 0 counts as success; there is no result beyond the absence of an exception.
		if( ret != 0  )
			throw new PDFException( ret );
	}
	
	protected native int 	Na_calculate(long formHandle, String field);
	
	public boolean format() throws PDFException
	{
		if( null == mFieldName || 0 == mFieldName.length() || 0 == mForm.getHandle())
			throw new PDFException( 9999 );
		
		Boolean b = new Boolean( false );
		int ret = Na_format(mForm.getHandle(), mFieldName, b);
		// -14 throws here too; the boxed Boolean is false unless the native call changes it.
		if( ret != 0  )
			throw new PDFException( ret );
		return b;
	}
	
	protected native int 	Na_format(long formHandle, String field, Boolean b);
	
	public boolean setAlignment(int alignment) throws PDFException
	{
		if( null == mFieldName || 0 == mFieldName.length() || 0 == mForm.getHandle())
			throw new PDFException( 9999 );
		
		if( alignment < ALIGNMENT_LEFT || alignment > ALIGNMENT_RIGHT)
			throw new PDFException(-9);
		
		int ret = Na_setAlignment(mForm.getHandle(), mFieldName, alignment);
		if( ret != 0 && ret != -14 )
			throw new PDFException( ret );
		return ret==-14?false:true;
	}
	
	protected native int 	Na_setAlignment(long formHandle, String field, int alignment);
	
	public boolean setFlags(int flags) throws PDFException
	{
		if( null == mFieldName || 0 == mFieldName.length() || 0 == mForm.getHandle())
			throw new PDFException( 9999 );
		
		// The flag word is passed as given with no check; because one bit means different things
		// per field type, the caller must choose bits for the type that getType reports.
		int ret = Na_setFlags(mForm.getHandle(), mFieldName, flags);
		if( ret != 0 && ret != -14 )
			throw new PDFException( ret );
		return ret==-14?false:true;
	}
	
	protected native int 	Na_setFlags(long formHandle, String field, int flags);
	
	public boolean setDefaultValue(String defaultValue) throws PDFException
	{
		if( null == mFieldName || 0 == mFieldName.length() || 0 == mForm.getHandle())
			throw new PDFException( 9999 );
		
		// null is passed through unchecked, unlike setAlternateName and setMappingName.
		int ret = Na_setDefaultValue(mForm.getHandle(), mFieldName, defaultValue);
		if( ret != 0 && ret != -14 )
			throw new PDFException( ret );
		return ret==-14?false:true;
	}
	
	protected native int 	Na_setDefaultValue(long formHandle, String field, String defaultValue);
	
	public boolean setValue(String value) throws PDFException
	{
		if( null == mFieldName || 0 == mFieldName.length() || 0 == mForm.getHandle())
			throw new PDFException( 9999 );
		
		// null is passed through unchecked, like setDefaultValue.
		int ret = Na_setValue(mForm.getHandle(), mFieldName, value);
		if( ret != 0 && ret != -14 )
			throw new PDFException( ret );
		return ret==-14?false:true;
	}
	
	protected native int 	Na_setValue(long formHandle, String field, String value);
	
	public boolean setDefaultAppearance(DefaultAppearance apperance) throws PDFException
	{
		if( null == mFieldName || 0 == mFieldName.length() || 0 == mForm.getHandle())
			throw new PDFException( 9999 );
		if( null == apperance)
			throw new PDFException( -9 );
		// Bit 0 of flags gates the check: flags 3 has it set and needs fontSize > 0 plus a font
		// with a non-zero handle, while flags 2 skips the check, so font and size then go
		// unchecked.
		if( (apperance.flags & 1) == 1 )//all parameter must be correct
		{
			if(apperance.fontSize <= 0.0f  ||  null == apperance.font || 0L == apperance.font.getHandle() )
				throw new PDFException( -9 );
		}

		int ret = Na_setDefaultAppearance(mForm.getHandle(), mFieldName, apperance);
		if( ret != 0 && ret != -14 )
			throw new PDFException( ret );
		return ret==-14?false:true;
	}
	
	protected native int 	Na_setDefaultAppearance(long formHandle, String field, DefaultAppearance da);
	
	public boolean setAlternateName(String alternateName) throws PDFException
	{
		if( null == mFieldName || 0 == mFieldName.length() || 0 == mForm.getHandle())
			throw new PDFException( 9999 );
		// null is rejected but an empty string is passed on.
		if( null == alternateName )
			throw new PDFException( -9 );
		
		int ret = Na_setAlternateName(mForm.getHandle(), mFieldName, alternateName);
		if( ret != 0 && ret != -14 )
			throw new PDFException( ret );
		return ret==-14?false:true;
	}
	
	protected native int 	Na_setAlternateName(long formHandle, String field, String alternateName);
	
	public boolean setMappingName(String mappingName) throws PDFException
	{
		if( null == mFieldName || 0 == mFieldName.length() || 0 == mForm.getHandle())
			throw new PDFException( 9999 );
		if( null == mappingName )
			throw new PDFException( -9 );
		
		int ret = Na_setMappingName(mForm.getHandle(), mFieldName, mappingName);
		if( ret != 0 && ret != -14 )
			throw new PDFException( ret );
		return ret==-14?false:true;
	}
	
	protected native int 	Na_setMappingName(long formHandle, String field, String mappingName);
	
	public boolean setMaxLen(int maxLen) throws PDFException
	{
		if( null == mFieldName || 0 == mFieldName.length() || 0 == mForm.getHandle())
			throw new PDFException( 9999 );
		
		// No range check: a negative maxLen reaches the native call, though getMaxLen also uses -1
		// for a -14 status.
		int ret = Na_setMaxLen(mForm.getHandle(), mFieldName, maxLen);
		if( ret != 0 && ret != -14 )
			throw new PDFException( ret );
		return ret==-14?false:true;
	}
	
	protected native int 	Na_setMaxLen(long formHandle, String field, int maxLen);
	
	public boolean setOption(ChoiceOption[] options) throws PDFException
	{
		if( null == mFieldName || 0 == mFieldName.length() || 0 == mForm.getHandle())
			throw new PDFException( 9999 );
		
		// An empty array is rejected with -9 like null, so this cannot be used to pass zero
		// options.
		if( null == options || options.length == 0 )
			throw new PDFException( -9 );
		int ret = Na_setOptions(mForm.getHandle(), mFieldName, options);
		if( ret != 0 && ret != -14 )
			throw new PDFException( ret );
		return ret==-14?false:true;
	}
	
	protected native int 	Na_setOptions(long formHandle, String field, ChoiceOption[] options);
	
	public boolean setTopVisibleIndex(int index) throws PDFException
	{
		if( null == mFieldName || 0 == mFieldName.length() || 0 == mForm.getHandle())
			throw new PDFException( 9999 );
		// The index is passed unchecked, negative values included, unlike the action methods,
		// which return false for a negative index.
		int ret = Na_setTopVisibleIndex(mForm.getHandle(), mFieldName, index);
		if( ret != 0 && ret != -14 )
			throw new PDFException( ret );
		return ret==-14?false:true;
	}
	
	protected native int 	Na_setTopVisibleIndex(long formHandle, String field, int index);
}
