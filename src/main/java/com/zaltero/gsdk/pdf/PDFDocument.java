package com.zaltero.gsdk.pdf;

import com.zaltero.gsdk.PDFException;
import com.zaltero.gsdk.pdf.action.PDFAction;
import com.zaltero.gsdk.pdf.form.PDFForm;
import com.zaltero.gsdk.pdf.layer.LayerContext;
import com.zaltero.gsdk.pdf.layer.LayerNode;
import com.zaltero.gsdk.utils.FileHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class represent a pdf document.
 * 
 */
public class PDFDocument {
	/** @exclude */
	private long documentHandle = 0;
	/** @exclude */
	private PDFForm mForm = null;
	
	/** @exclude */
	private boolean isPageNewCreated = false;
	
	/**
	 * Maps native page handle to PDFPage, and values are cast to PDFPage wherever they are read.
	 * This class assigns the map only in the constructor, so all threads lock the same object.
	 */
	protected HashMap<Long, Object> mPages = null;
	
	/** @exclude */
	protected PDFDocument(long handle) {
		documentHandle = handle;
		
		mPages = new HashMap<Long, Object>();
	}
	
	/**
	 * Keeps one PDFPage per native page handle, so repeated getPage calls for the same page return
	 * the same object. pageIndex is used only when the wrapper is first built; a cached wrapper
	 * keeps the index it was created with.
	 */
	private PDFPage getPDFPageFromHandle(int pageIndex, Long pageHandle) {
		// Lookup and insert happen under one lock, so two threads asking for the same handle get
		// the same wrapper.
		synchronized (mPages) {
			PDFPage page = (PDFPage) mPages.get(pageHandle);
			if (page != null) return page;
			
			PDFPage page2 = new PDFPage(pageHandle, pageIndex);
			// createPage sets this flag just before calling here. It is consumed only when a new
			// wrapper is built, and it marks that wrapper as newly created. On a cache hit the
			// flag is not touched.
			if (isPageNewCreated) {
				page2.isNewCreated = true;
				isPageNewCreated = false;
			}
			mPages.put(pageHandle, page2);
			return page2;
		}
	}
	
	private void removePageFromHash(PDFPage page) {
		synchronized (mPages) {
			if (page != null) {
				mPages.remove(page.getHandle());
			}
		}
	}
	
	/**
	 * Empties every cached page and, if one is loaded, the form, each through its own empty
	 * method.
	 */
	private void empty() {
		synchronized (mPages) {
			if (mPages != null && !mPages.isEmpty()) {
				Iterator<Long> key = mPages.keySet().iterator();
				while (key.hasNext()) {
					PDFPage page = (PDFPage) mPages.get(key.next());
					page.empty();
					if (page.isNewCreated) {
						page.isNewCreated = false;
						key.remove();
					}
				}
			}
		}
		
		// PDFForm's empty method is reached reflectively. Failures are only printed, and mForm is
		// kept either way.
		if (mForm != null) {
			try {
				Method method = PDFForm.class.getDeclaredMethod("empty");
				method.setAccessible(true);
				
				try {
					method.invoke(mForm);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
				
				method.setAccessible(false);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}
	
	/** @exclude */
	protected int getFileMode(FileHandler file) {
		// Returns -1 when the mode cannot be read reflectively; every failure is only printed.
		// Callers compare the result against 1 or 2, so -1 matches neither. It is rejected only by
		// importAnnotsFromFDF, which requires exactly 1.
		int nMode = -1;
		
		try {
			// getDeclaredMethod finds the method whatever its access. Access is switched on only
			// around the call and switched off again afterwards, even when invoke fails, because
			// those failures are caught inside.
			Method method = FileHandler.class.getDeclaredMethod("getFileMode");
			method.setAccessible(true);
			
			try {
				nMode = (Integer) method.invoke(file);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			
			method.setAccessible(false);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		
		return nMode;
	}

	/** @exclude */
	protected static native int 	Na_create(Long documentHandle);

	/** Document encryption type (PDF Standard) -- No encryption */
	public static final int ENCRYPTTYPE_NOENCRYPT = 0;
	/** Document encryption type (PDF Standard) -- Password */
	public static final int ENCRYPTTYPE_PASSWORD =  1;
	/** Document encryption type -- PKI certificate */
	public static final int ENCRYPTTYPE_CERTIFICATE = 2;
	/** Document encryption type -- ZALTERO DRM */
	public static final int ENCRYPTTYPE_FOXITDRM = 3;
	/** Document encryption type -- Custom Security */
	public static final int ENCRYPTTYPE_CUSTOM = 4;
	
	/** No password */
	public static final int PASSWORDTYPE_NOPASSWORD = 0;
	/** User password */
	public static final int PASSWORDTYPE_USERPASSWORD = 1;
	/** Owner password */
	public static final int PASSWORDTYPE_OWNERPASSWORD = 2;
	/** Password is invalid */
	public static final int PASSWORDTYPE_INVALID = -1;
	
	/** Specific permission: Extract */
	public static final int PERMISSION_EXTRACT = 16;
	/** Specific permission: Modify annotation or fill form */
	public static final int PERMISSION_ANNOTFORM = 32;
	/** Specific permission: Modify document */
	public static final int PERMISSION_MODIFY = 8;
	/** Specific permission: Print */
	public static final int PERMISSION_PRINT = 4;
	/** Specific permission: Print high resolution */
	public static final int PERMISSION_PRINT_HIGH = 2048;
	/** Specific permission: Assemble page */
	public static final int PERMISSION_ASSEMBLE = 1024;
	/** Specific permission: Extract accessibility content */
	public static final int PERMISSION_EXTRACTACCESS = 512;
	/** Specific permission: Fill form */
	public static final int PERMISSION_FILLFORM = 256;
	

	/** Do not use outlines panel and thumbnail panel */
	public static final int DISPLAYMODE_USENONE = 0;
	/** Use outlines panel */
	public static final int DISPLAYMODE_USEOUTLINES = 1;
	/** Use thumbnail panel */
	public static final int DISPLAYMODE_USETHUMBS = 2;
	/** Full screen mode */
	public static final int DISPLAYMODE_FULLSCREEN = 3;
	/** Use OC */
	public static final int DISPLAYMODE_USEOC = 4;
	/** Use attachments panel */
	public static final int DISPLAYMODE_USEATTACHMENTS = 5;
	
	/** Read direction: left to right */
	public static final int 	READDIRECT_L2R		   						= 0;
	/** Read direction: right to left */
	public static final int 	READDIRECT_R2L		   						= 1;
	
	/** Incremental update */
	public static final int 	SAVEFLAG_INCREMENTAL		   					= 1;
	/** No original(full save) */
	public static final int 	SAVEFLAG_NOORIGINAL		   					= 2;
	/** Remove encryption */
	public static final int 	SAVEFLAG_REMOVESECURITY   					= 4;
	/** with object stream */
	public static final int 	SAVEFLAG_OBJECTSTREAM		   				= 8;
	
	/** Document trigger: document open */
	public static final int 	TRIGGER_DOC_DO		   						= 0;
	/** Document trigger: will close */
	public static final int 	TRIGGER_DOC_WC		   						= 1;
	/** Document trigger: will save */
	public static final int 	TRIGGER_DOC_WS		   						= 2;
	/** Document trigger: did save */
	public static final int 	TRIGGER_DOC_DS		   						= 3;
	/** Document trigger: will print */
	public static final int 	TRIGGER_DOC_WP		   						= 4;
	/** Document trigger: did print */
	public static final int 	TRIGGER_DOC_DP		   						= 5;
	
	
	/** @exclude */
	protected static native int 	Na_open(long fileHandle, byte[] password, Long documentHandle);
	
	/** @exclude */
	protected native int 	Na_close(long documentHandle);
	
	/** @exclude */
	protected native int 	Na_getPage(long documentHandle, int pageIndex, Long pageHandle);
	/** @exclude */
	protected native int	Na_countPages(long documentHandle, Integer pageCount);
	/** @exclude */
	protected native int 	Na_closePage(long pageHandle);
	
	/** @exclude */
	protected static native int 	Na_reopen(long documentHandle, long fileHandle, byte[] password);
	/** @exclude */
	protected native int 	Na_getPasswordType(long documentHandle, Integer passwordType);
	/** @exclude */
	protected native int 	Na_getEncryptionType(long documentHandle, Integer encryptType);
	/** @exclude */
	protected native int 	Na_getUserPermissions(long documentHandle, Integer permFlag);
	
	/** @exclude */
	protected native int 	Na_getDisplayMode(long documentHandle, Integer openMode);
	/** @exclude */
	protected native int 	Na_getFileVersion(long documentHandle, Integer nFileVersion);
	/** @exclude */
	protected native int 	Na_getReadingDirection(long documentHandle, Integer direction);
	/** @exclude */
	protected native String 	Na_getPrintScale(long documentHandle, Integer error);
	/** @exclude */
	protected native int 	Na_getPrintCopies(long documentHandle, Integer copies);
	/** @exclude */
	protected native String	Na_getEncryptionFilter(long documentHandle, Integer error);
	/** @exclude */
	protected native String	Na_getEncryptionSubFilter(long documentHandle, Integer error);
	/** @exclude */
	protected native String	Na_getEncryptionParam(long documentHandle, String key, Integer error);
	/** @exclude */
	protected native int 	Na_getCatalog(long documentHandle, Long pCatalog);
	/** @exclude */
	protected native int 	Na_getInfoDict(long documentHandle, Long pInfoDict);
	/** @exclude */
	protected native int 	Na_getEncryptDict(long documentHandle, Long pEncry);
	/** @exclude */
	protected native int 	Na_isWrapper(long documentHandle, Boolean isWrapper);
	
	
	/** @exclude */
	protected native int 	Na_createBookmarkIterator(long documentHandle, Long pBookmarkIterator);
	
	/** @exclude */
	protected native int 	Na_isModified(long documentHandle, Boolean isModified);
	
	/** @exclude */
	protected native String 		Na_pageIndexToPageLabel(long documentHandle, int pageIndex, Integer error);
	/** @exclude */
	protected native int 		Na_pageLabelToPageIndex(long documentHandle, String pageLable, boolean caseSensitive, Integer pageIndex);
	
	/** @exclude */
	protected native int 		Na_getUIVisibility(long documentHandle, String uiItem, Boolean isVisible);
	
	/** @exclude */
	protected native int 		Na_getAreaType(long documentHandle, String areaItem, Integer areaType);
	
	/** @exclude */
	protected native int 		Na_getNonFullScreenPageMode(long documentHandle, Integer nonFS_PageMode);
	
	
	/** @exclude */
	protected native int 		Na_loadAttachments(long documentHandle, Long pAttachments);
	/** @exclude */
	protected native int 		Na_loadForm(long documentHandle, Long pForm);
	/** @exclude */
	protected native int 		Na_hasForm(long documentHandle, Boolean hasForm);
	/** @exclude */
	protected native int 		Na_releaseForm(long formHandle);
	
	/** @exclude */
	protected static native int	Na_startImportPages(long dstDocumentHandle, int insertIndex, long srcDocumentHandle, int[] ranges, Long progressHandle);
	/** @exclude */
	protected native int 	Na_startSaveToFile(long documentHandle, long fileHandle, int flags, Long progressHandle);
	
	/** @exclude */
	protected native int 		Na_setAction(long documentHandle, int trigger, int docTarget, long action);
	/** @exclude */
	protected native int 		Na_insertAction(long documentHandle, int trigger, int docTarget, long action);
	/** @exclude */
	protected native int 		Na_removeAction(long documentHandle, int trigger, int docTarget);
	/** @exclude */
	protected native int 		Na_removeAllActions(long documentHandle, int trigger);
	/** @exclude */
	protected native int		Na_countActions(long documentHandle, int trigger, Integer count);
	/** @exclude */
	protected native int 		Na_getAction(long documentHandle, int trigger, int docTarget, Long pAction);
	
	/** @exclude */
	protected native int 		Na_setUIVisibility(long documentHandle, String uiItem, boolean isVisible);
	/** @exclude */
	protected native int 		Na_setNonFullScreenPageMode(long documentHandle, int mode);
	
	/** @exclude */
	protected native int 		Na_setReadingDirection(long documentHandle, int direction);
	/** @exclude */
	protected native int 		Na_setAreaType(long documentHandle, String uiItem, int area);
	/** @exclude */
	protected native int 		Na_setPrintScale(long documentHandle, String scale);
	/** @exclude */
	protected native int 		Na_setPrintCopies(long documentHandle, int copies);
	/** @exclude */
	protected native int[]	Na_getPrintRanges(long documentHandle, Integer error);
	/** @exclude */
	protected native int 	Na_setPrintRanges(long documentHandle, int[] ranges);
	
	/** @exclude */
	protected native int		Na_createPage(long documentHandle, int pageIndex, Long pageHandle);
	/** @exclude */
	protected native int		Na_deletePage(long pageHandle);
	
	/** @exclude */
	protected native int 	Na_initiateJavaScript(long documentHandle);
	/** @exclude */
	protected native int 	Na_doJavaScriptAction(long documentHandle, int event);
	
	/** @exclude */
	protected native int	Na_exportAnnotsToFDF(long documentHandle, String pdfPath, long fdfHandle);
	/** @exclude */
	protected native int	Na_importAnnotsFromFDF(long documentHandle, long fdfHandle);
	
	
	/** @exclude */
	protected native int 	Na_getWrapperData(long documentHandle, PDFWrapperData wrapperData);
	/** @exclude */
	protected native int 	Na_getWrapperOffset(long documentHandle, Long offset);
	/** @exclude */
	protected native int 	Na_saveAsWrapperFile(long documentHandle, long fileHandle, PDFWrapperData wrapperData, 
			int permFlag, String upsw);

	/** @exclude */
	private native int Na_createLayerContext(long documentHandle, int usage, Long context);
	/** @exclude */
	private native int Na_enumLayers(long documentHandle, Long layer);
	/** @exclude */
	protected static native int Na_startImportPagesWithLayers(long dstDocumentHandle, int insertIndex, 
			long srcDocumentHandle, String srcLayerName, int[] ranges, Long progressHandle);
	
	/** Wrapper's specification */
	public static class PDFWrapperData {
		/** Wrapper's version */
		public int version = 0;
		/** The mime type of package solution */
		public String type = null;
		/** The application identifier */
		public String appID = null;
		/** URI */
		public String uri = null;
		/** Description */
		public String description = null;
	}
	
	/** @exclude */
	public static PDFDocument create() throws PDFException {
		// The native call writes the new handle into this boxed Long, so it must be a fresh
		// instance. An autoboxed or Long.valueOf zero comes from the shared cache, and writing
		// into it would change that cached value for the whole JVM. Every Integer, Long and
		// Boolean out-parameter in this class follows the same pattern.
		Long documentHandle = new Long(0);
		int err = Na_create(documentHandle);
		
		if (err != 0) {
			throw new PDFException(err);
		}
		
		// create and open both end here, with an empty page cache and no form.
		PDFDocument document = new PDFDocument(documentHandle);
		
		return document;
	}
	
	/** @exclude */
	public long getHandle() {
		return documentHandle;
	}
	
	/**
	 * Open a PDF document from a file.
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>
	 * Synchronous
	 * <li>
	 * Error returned when parameter is invalid
	 * <ul>
	 * <li>e_errInvalidParam: For the following situations,
	 * the e_ErrInvalidParam will be returned.
	 * <br>(1) file is null.
	 * <br>(2) file was created from a null buffer.
	 * <br>(3) file was created from a readable file.
	 * <br>(4) file was created from a null stream and writable file;
	 * </ul>
	 * </ul>
	 *
	 * @param file
	 *            [in] A readable or writable file. If the file is
	 *            writable, the content of file can be written.
	 * @param password
	 *            [in] Password to open PDF document. If the
	 *            document is not encrypted, it can be null.
	 * @return A PDFDocument object.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public static PDFDocument open(FileHandler file, byte[] password) throws PDFException {
		// A FileHandler whose handle is 0 is rejected like null.
		if (file == null || file.getHandle() == 0) throw new PDFException(-9);
		
		int nFileMode = 2;
		try {
			Method method = FileHandler.class.getDeclaredMethod("getFileMode");
			method.setAccessible(true);
			
			try {
				nFileMode = (Integer) method.invoke(file);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			
			method.setAccessible(false);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		// nFileMode starts at 2, so if the reflective read fails the file is rejected like a
		// mode-2 file. getFileMode instead returns -1 on failure.
		if (nFileMode == 2) throw new PDFException(-9);
		
		Long documentHandle = new Long(0);
		
		int err = Na_open(file.getHandle(), password, documentHandle);
		if (err != 0) {
			throw new PDFException(err);
		}
		
		PDFDocument document = new PDFDocument(documentHandle);
		
		return document;
	}
	
	/**
	 * Reopen a document.
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>
	 * Synchronous
	 * <li>
	 * Error returned when parameter is invalid
	 * <ul>
	 * <li>e_errInvalidParam: For the following situations,
	 * the e_ErrInvalidParam will be returned.
	 * <br>(1) file is null.
	 * <br>(2) file was created from a null buffer.
	 * <br>(3) file was created from a readable file.
	 * <br>(4) file was created from a null stream and writable file;
	 * </ul>
	 * </ul>
	 * 
	 * @param file
	 *            [in] A readable or writable file. If the file is
	 *            writable, the content of file can be written.
	 * @param  password
	 *            [in] Password to open PDF document. If the
	 *            document is not encrypted, it can be null.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public void reopen(FileHandler file, byte[] password) throws PDFException {
		// Only the native document is reopened from the new file. This object, its page cache and
		// its form stay as they are.
		if (this.documentHandle == 0) throw new PDFException(9999);
		if (file == null || file.getHandle() == 0) throw new PDFException(-9);
		
		if (getFileMode(file) == 2) throw new PDFException(-9);
		
		int err = Na_reopen(this.documentHandle, file.getHandle(), password);
		if (err != 0) {
			throw new PDFException(err);
		}
	}
	
	/**
	 * Close the document.
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>An error is returned when the document has already been closed.
	 * </ul>
	 * 
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public void close() throws PDFException {
		// A closed document has handle 0. Every public method checks this first and, except
		// getAreaType, reports it as 9999, so a second close throws. If the native close fails,
		// the handle is kept. Cached pages and a loaded form are not released here.
		if (this.documentHandle == 0) throw new PDFException(9999);
		
		int err = Na_close(this.documentHandle);
		if (err != 0)
			throw new PDFException(err);

		this.documentHandle = 0;
	}

	/**
	 * Get the handle of a page.
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>Error possibly returned:e_errUnknown, e_errOutOfMemory
	 * </ul>
	 * 
	 * @param pageIndex
	 *            [in] Index of a page. Range:[0, count-1].
	 * @return A PDFPage object. 
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public PDFPage getPage(int pageIndex) throws PDFException {
		PDFPage page = null;
		if (this.documentHandle == 0) throw new PDFException(9999);
		// A negative index returns null with no native call and no exception. Indexes past the
		// last page are not checked here.
		if (pageIndex < 0) return page;
		
		Long pageHandle = new Long(0);
		int err = Na_getPage(this.documentHandle, pageIndex, pageHandle);
		// -14 is not an error here: the method returns null instead of a page. Any other non-zero
		// code is thrown.
		if (err != 0 && err != -14) {
			throw new PDFException(err);
		}
		
		if (err != -14) {
			page = getPDFPageFromHandle(pageIndex, pageHandle);
		}
		
		return page;
	}
	
	/**
	 * Get page count in the document.
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>Error possibly returned:e_errUnknown, e_errOutOfMemory, e_errParsePageFailed
	 * </ul>
	 * 
	 * @return The number of pages.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public int countPages() throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		
		Integer nPageCount = new Integer(0);
		int err = Na_countPages(this.documentHandle, nPageCount);
		if (err != 0) {
			throw new PDFException(err);
		}
		
		return nPageCount.intValue();
	}
	
	/**
	 * Close a page.
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>Error returned when parameter is invalid:
	 * <br> e_errInvalidParam, means the page has already been closed.
	 * </ul>
	 * 
	 * @param  page
	 *            [in] A pdf page. Please refer to {@link #getPage(int)}.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public void closePage(PDFPage page) throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		if (page == null || page.getHandle() == 0) throw new PDFException(-9);
		
		// The native page is closed first. Only on success is the wrapper uncached and its handle
		// zeroed, so a failed close leaves both as they were. The zero handle makes later
		// closePage or deletePage calls on the same object fail with -9.
		int err = Na_closePage(page.getHandle());
		if (err != 0)
			throw new PDFException(err);

		removePageFromHash(page);
		
		page.setHandle(0);
	}
	
	/**
	 * Get password type.
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>No error returned
	 * </ul>
	 * 
	 * @return A password type {@link #PASSWORDTYPE_NOPASSWORD},
	 *         {@link #PASSWORDTYPE_USERPASSWORD},
	 *         {@link #PASSWORDTYPE_OWNERPASSWORD} and
	 *         {@link #PASSWORDTYPE_INVALID}.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public int getPasswordType() throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		
		Integer nType = new Integer(0);
		int err = Na_getPasswordType(this.documentHandle, nType);
		if (err != 0) throw new PDFException(err);
		
		return nType.intValue();
	}
	
	/**
	 * Get security encryption type.
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>No error returned
	 * </ul>
	 * 
	 * @return A security encrypt type.
	 *      {@link #ENCRYPTTYPE_NOENCRYPT} , {@link #ENCRYPTTYPE_PASSWORD}  ,
	 *      {@link #ENCRYPTTYPE_CERTIFICATE} , {@link #ENCRYPTTYPE_FOXITDRM} , 
	 *      {@link #ENCRYPTTYPE_CUSTOM} .
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public int getEncryptionType() throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		
		Integer nType = new Integer(0);
		int err = Na_getEncryptionType(this.documentHandle, nType);
		if (err != 0) throw new PDFException(err);
		
		return nType.intValue();
	}
	
	/**
	 * Get user permissions if security encryption type is {@link #ENCRYPTTYPE_PASSWORD} .
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>No error returned
	 * </ul>
	 *
	 * @return An integer value stores permissions.
	 *        {@link #PERMISSION_EXTRACT} , {@link #PERMISSION_ANNOTFORM} , 
	 *      {@link #PERMISSION_MODIFY} , {@link #PERMISSION_PRINT} , 
	 *      {@link #PERMISSION_PRINT_HIGH} , 
	 *        {@link #PERMISSION_ASSEMBLE} , {@link #PERMISSION_EXTRACTACCESS} .
	 *      Return value is invalid when encryption type is {@link #ENCRYPTTYPE_NOENCRYPT} .
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public int getUserPermissions() throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		
		Integer nPermissions = new Integer(0);
		int err = Na_getUserPermissions(this.documentHandle, nPermissions);
		
		if (err != 0) throw new PDFException(err);
		
		// The result is a bit set of PERMISSION_ flags, tested with &. For example, 2068 = 2048 |
		// 16 | 4 means PRINT_HIGH, EXTRACT and PRINT.
		return nPermissions.intValue();
	}
	
	/**
	 * Get the first/default display mode of the PDF document.
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>No error returned
	 * </ul>
	 * 
	 * @return A value indicates the default display mode.
	 *        {@link #DISPLAYMODE_USEOUTLINES} , {@link #DISPLAYMODE_USEATTACHMENTS} , 
	 *      {@link #DISPLAYMODE_USEOC} , {@link #DISPLAYMODE_FULLSCREEN} , {@link #DISPLAYMODE_USETHUMBS} .
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public int getDisplayMode() throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		
		Integer nMode = new Integer(0);
		int err = Na_getDisplayMode(this.documentHandle, nMode);
		if (err != 0) throw new PDFException(err);
		
		return nMode.intValue();
	}
	
	
	/**
	 * Get file version.
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>No error returned
	 * </ul>
	 * 
	 * @return file version of the PDF document.
	 *         An integer value to indicate the version. For example: 10, 11, 12, 13, 14, 15, 16, and 17.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public int getFileVersion() throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		
		Integer nFileVersion = new Integer(0);
		int err = Na_getFileVersion(this.documentHandle, nFileVersion);
		if (err != 0) throw new PDFException(err);
		
		return nFileVersion.intValue();
	}
	
	/**
	 * Get page-edit, text reading direction of a pdf document.
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>No error returned
	 * </ul>
	 *
	 * @return page-edit and text reading direction of a pdf document.
	 * {@link #READDIRECT_L2R}: from left to right, default value;
	 * {@link #READDIRECT_R2L}: from right to left, available when the value of V attribute in the viewer preferences dictionary is 2;
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public int getReadingDirection() throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		
		Integer nDirection = new Integer(0);
		int err = Na_getReadingDirection(this.documentHandle, nDirection);
		if (err != 0) throw new PDFException(err);
		
		return nDirection.intValue();
	}
	
	/**
	 * Get default print scale ranges from 1.0 to 32.0 according to the PrintScale attribute of the ViewerPerferences.
	 *
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>No error returned
	 * </ul>
	 * 
	 * @return The value of print scale.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public String getPrintScale() throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		
		Integer ret = new Integer(0);
		String strScale = Na_getPrintScale(this.documentHandle, ret);
		
		// The error comes back through the Integer out-parameter, not the return value, and only 0
		// is accepted.
		if (ret.intValue() != 0) throw new PDFException(ret.intValue());
		
		return strScale;
	}
	
	/**
	 * Get default print copy number according to the Duplex attribute of the ViewerPerferences.
	 *
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>No error returned
	 * </ul>
	 * 
	 * @return The value of print copies.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public int getPrintCopies() throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		
		Integer nCopies = new Integer(0);
		
		int err = Na_getPrintCopies(this.documentHandle, nCopies);
		
		if (err != 0) throw new PDFException(err);
		
		return nCopies.intValue();
	}
	
	/**
	 * Get filter name of the main encryption dictionary in the document.
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>No error returned
	 * </ul>
	 * 
	 * @return A filter name ( NULL if failed ).
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public String getEncryptionFilter() throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		
		Integer ret = new Integer(0);
		String strFilter = Na_getEncryptionFilter(this.documentHandle, ret);
		
		// -14 is not thrown, and the native string is returned as is. The sub-filter, parameter
		// and print-range getters handle errors the same way.
		if (ret.intValue() != 0 && ret.intValue() != -14)
			throw new PDFException(ret.intValue());
		
		return strFilter;
	}
	
	/**
	 * Get sub-filter name of the main encryption dictionary in the document.
	 *
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>No error returned
	 * </ul>
	 *
	 * @return A sub-filter name ( NULL if failed ).
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public String getEncryptionSubFilter() throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		
		Integer ret = new Integer(0);
		String strSubFilter = Na_getEncryptionSubFilter(this.documentHandle, ret);
		
		if (ret.intValue() != 0 && ret.intValue() != -14)
			throw new PDFException(ret.intValue());
		
		return strSubFilter;
	}
	
	/**
	 * Get the parameter string of the specific key in the main encryption dictionary in the document.
	 *
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>No error returned
	 * </ul>
	 *
	 * @param key
	 *            [in] A specific key.
	 * @return A parameter string ( NULL if failed ).
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public String getEncryptionParam(String key) throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		// A null or empty key is rejected with -9 before the native call.
		if (key == null || key.length() < 1) throw new PDFException(-9);
		
		Integer ret = new Integer(0);
		String strParam = Na_getEncryptionParam(this.documentHandle, key, ret);
		
		if (ret.intValue() != 0 && ret.intValue() != -14)
			throw new PDFException(ret.intValue());
		
		return strParam;
	}
	
	/**
	 * Get package information of a PDF package document.
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>Error possibly returned:
	 * <ul>
	 * <li>e_errUnknown, e_errOutOfMemory, e_errNotSupport, 
	 * <li>e_errParamNotExist, means the PDF package is not a package document.
	 * </ul>
	 * </ul>
	 *
	 * @return A specified package information.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public PDFWrapperData getWrapperData() throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		
		// The native call fills the public fields of this object.
		PDFWrapperData wrapper = new PDFWrapperData();
		
		int err = Na_getWrapperData(this.documentHandle, wrapper);
		
		if (err != 0 && err != -14)
			throw new PDFException(err);
		
		// -14 returns null instead of the unfilled PDFWrapperData.
		if (err == -14) {
			wrapper = null;
		}
		return wrapper;
	}
	
	/**
	 * Get the offset of the PDF document in the package document.
	 *
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>Error possibly returned:
	 * <ul>
	 * <li>e_errUnknown, e_errOutOfMemory, e_errNotSupport, 
	 * <li>e_errParamNotExist, means the PDF package is not a package document.
	 * </ul>
	 * </ul>
	 *
	 * @return The offset in bytes
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public long getWrapperOffset() throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		
		Long offset = new Long(0);
		int err = Na_getWrapperOffset(this.documentHandle, offset);
		if (err != 0 && err != -14)
			throw new PDFException(err);
		
		// On -14 the initial 0 is returned, so a document that is not a package reports offset 0.
		return offset.longValue();
	}
	
	/**
	 * Check whether the document is a packaged document.
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>No error returned
	 * </ul>
	 * 
	 * @return If the return value is true, the document is a packaged document, otherwise it is not.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public boolean isWrapper() throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		
		Boolean isWrapper = new Boolean(false);
		int err = Na_isWrapper(this.documentHandle, isWrapper);
		if (err != 0) throw new PDFException(err);
		
		return isWrapper.booleanValue();
	}
	
	/**
	 * Create a PDFBookmarkIterator to get PDFBookmark objects.
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>Error possibly returned: 
	 * <br> e_errUnknown, 
	 * <br> e_errParamNotExist, means no item in this point(No sub-level item in this point maybe).
	 * </ul>
	 * 
	 * @return A PDFBookmarkIterator.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public PDFBookmarkIterator createBookmarkIterator() throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		
		Long bookmarkHandle = new Long(0);
		int err = Na_createBookmarkIterator(documentHandle, bookmarkHandle);
		
		if (err != 0) {
			throw new PDFException(err);
		}
		
		// The iterator is given this document along with the native handle.
		return new PDFBookmarkIterator(this, bookmarkHandle);
	}
	
	/**
	 * Get metadata information of the PDF document.
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>No error returned
	 * </ul>
	 * 
	 * @return A PDFMetadata.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public PDFMetadata getMetadata() throws PDFException {
		// No native call is made; every call builds a new PDFMetadata for this document.
		if (this.documentHandle == 0) throw new PDFException(9999);
		
		PDFMetadata metaData = new PDFMetadata(this);
		
		return metaData;
	}
	
	/**
	 * Check if the document is modified or not.
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>No error returned
	 * </ul>
	 * 
	 * @return If the return value is true, the PDF document is modified, otherwise it is not.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public boolean isModified() throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		
		Boolean isModified = new Boolean(false);
		int err = Na_isModified(this.documentHandle, isModified);
		if (err != 0) throw new PDFException(err);
		
		return isModified.booleanValue();
	}
	
	/**
	 * Get the label of the specific page.
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>Error possibly returned: 
	 * <br> e_errInvalidParam
	 * <br> e_errParamNotExist, maybe means there is no labels in the document.
	 * </ul>
	 * 
	 * @param index
	 *            [in] Index of page.
	 * @return A page label generated automatically.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public String pageIndexToPageLabel(int index) throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		if (index < 0) throw new PDFException(-9);
		
		// ret starts at -1, so the label is returned only if the native call writes 0 or -14 into
		// it.
		Integer ret = new Integer(-1);
		String lable = Na_pageIndexToPageLabel(this.documentHandle, index, ret);
		
		// -14 returns the native result without throwing.
		if (ret.intValue() != 0 && ret.intValue() != -14)
			throw new PDFException(ret.intValue());
		
		return lable;
	}
	
	/**
	 * Get the page index of a specified page label.
	 *  
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>Error possibly returned: 
	 * <br> e_errInvalidParam
	 * <br> e_errParamNotExist, means failed to find the page label in the document. 
	 * </ul>
	 * 
	 * @param isCaseSensitive
	 *            [in] Whether to ignore case or not.
	 * @param label
	 *            [in] A page label.
	 * @return Index of a page. Range:[0, count-1]
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public int pageLabelToPageIndex(boolean isCaseSensitive, String label) throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		if (label == null || label.length() == 0) throw new PDFException(-9);
		
		Integer index = new Integer(-1);
		
		int err = Na_pageLabelToPageIndex(this.documentHandle, label, isCaseSensitive, index);
		
		if (err != 0 && err != -14)
			throw new PDFException(err);
		
		// On -14 the initial -1 is returned instead of a page index.
		return index.intValue();
	}
	
	/**
	 * Get UI visibility by name.
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>Error possibly returned:
	 * <br> e_errUnknown
	 * <br> e_errInvalidParam
	 * <br> e_errParamNotExist, maybe means UI item doesn't exist
	 * </ul>
	 * 
	 * @param uiItem
	 *            [in] The valid UI names are : ToolBar, MenuBar, AnnotsPane,
	 *            PaneOptions, DocPane and PDFPane.
	 * @return If the return value is true, the UI item is visible, otherwise it is invisible.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public boolean getUIVisibility(String uiItem) throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		if (uiItem == null || uiItem.length() == 0) throw new PDFException(-9);
		
		Boolean uiVisible = new Boolean(false);
		int err = Na_getUIVisibility(this.documentHandle, uiItem, uiVisible);
		// -14 returns false, the same as an invisible item.
		if (err != 0 && err != -14) throw new PDFException(err);
		
		return uiVisible.booleanValue();
	}
	
	/**
	 * Get the unexposure area types.
	 *
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>Error possibly returned:
	 * <br> e_errUnknown
	 * <br> e_errInvalidParam
	 * <br> e_errParamNotExist, maybe means area item doesn't exist
	 * </ul>
	 *
	 * @param areaItem
	 *            [in] Names of area. The valid UI names are: Bleed, Trim, Art, AllBoxes(BleedBox|TrimBox|ArtBox) and None.
	 * @return areaType of area, the area type value is between 0 and 4 indcating BleedBox, TrimBox, ArtBox, AllBoxes and None.
	 * so, 0 = > BleedBox , 1 = > TrimBox, 2= > ArtBox, 3 = > AllBoxes(BleedBox|TrimBox|ArtBox), 4 => None.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public int getAreaType(String areaItem) throws PDFException {
		// A closed document is reported as -9 here rather than 9999.
		if (this.documentHandle == 0) throw new PDFException(-9);
		if (areaItem == null || areaItem.length() == 0) throw new PDFException(-9);
		
		Integer type = new Integer(-1);
		int err = Na_getAreaType(this.documentHandle, areaItem, type);
		
		if (err != 0 && err != -14)
			throw new PDFException(err);
		
		// On -14 the initial -1 is returned, so -1 stands for "no area type".
		return type.intValue();
	}
	
	/**
	 * Gets the non full screen page mode which specifies how to display the document on exiting full-screen mode.<br>
	 * The return values are: 
	 * 		PDFPage.PAGEMODE_USENONE, 
	 * 		PDFPage.PAGEMODE_USEOUTLINES, 
	 * 		PDFPage.PAGEMODE_USETHUMBS, 
	 * 		PDFPage.PAGEMODE_USEOC,
	 * 		PDFPage.PAGEMODE_FULLSCREEN,
	 * 		PDFPage.PAGEMODE_USEATTACHMENTS.
	 * <br>If the value of PageMode in the document catalog dictionary is  "FullScreen", 
	 * this method returns the value of NonFullScreenPageMode in the viewer preferences dictionary. 
	 * If NonFullScreenPageMode is missing, the default value is PAGEMODE_USENONE.
	 *
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>No error returned
	 * </ul>
	 *
	 * @return The non full screen page mode.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public int getNonFullScreenPageMode() throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		
		Integer mode = new Integer(-1);
		int err = Na_getNonFullScreenPageMode(this.documentHandle, mode);
		if (err != 0) throw new PDFException(err);
		
		return mode.intValue();
	}
	
	/**
	 * Loads all attachments.
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>No error returned
	 * </ul>
	 * 
	 * @return A PDFAttachments object which contains all the attachments in the document.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public PDFAttachments loadAttachments() throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		
		Long attachmentsHandle = new Long(0);
		
		int err = Na_loadAttachments(this.documentHandle, attachmentsHandle);
		if (err != 0) throw new PDFException(err);
		
		// setDocument ties the attachments to this document.
		PDFAttachments attachments = new PDFAttachments(attachmentsHandle);
		attachments.setDocument(this);
		
		return attachments;
	}
	
	/**
	 * The method loads all the form fields. If no form field was parsed, none loads.
	 * <br>Refer to {@link #releaseForm}.
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>Error possibly returned: e_errParamNotExist, means no form in the PDF document.
	 * </ul>
	 * 
	 * @return A PDFForm object which contains all the form fields in the document. If error occurs, then the return value is null.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public PDFForm loadForm() throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		// The form is cached, so later calls return the same PDFForm until releaseForm clears it.
		if (mForm != null) return mForm;
		
		Long formHandle = new Long(0);
		
		int err = Na_loadForm(this.documentHandle, formHandle);
		if (err != 0) {
			// -14 returns null instead of throwing; any other non-zero code is thrown.
			if (err == -14) {
				return null;
			} else {
				throw new PDFException(err);
			}
		}
		
		// Reflection failures are only printed. In that case mForm stays null and null is
		// returned, although the native form was loaded.
		try {
			Method method = PDFForm.class.getDeclaredMethod("getForm", 
					new Class[] {PDFDocument.class, long.class});
			method.setAccessible(true);
			
			try {
				// Method.invoke unboxes formHandle to the long parameter.
				mForm = (PDFForm) method.invoke(PDFForm.class, this, formHandle);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		
		return mForm;
	}
	
	/**
	 * Check whether the PDF document has any form fields.
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>No error returned
	 * </ul>
	 * 
	 * @return If the return value is true, the PDF document has form fields, otherwise it is not.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public boolean hasForm() throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		
		Boolean hasForm = new Boolean(false);
		
		int err = Na_hasForm(this.documentHandle, hasForm);
		if (err != 0) throw new PDFException(err);
		
		return hasForm.booleanValue();
	}
	
	/**
	 * The method releases all the date which is created along with method loadForm().
	 * After calling the method, all acquired date will be out of action, thus a new reference needs to be obtained.
	 * <br>Refer to {@link #loadForm}
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>No error returned
	 * </ul>
	 * 
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public void releaseForm() throws PDFException {
		// Valid only after a successful loadForm; otherwise it throws 9999, the same code as a
		// closed document.
		if (this.documentHandle == 0 || mForm == null) throw new PDFException(9999);
		
		int err = Na_releaseForm(mForm.getHandle());
		
		if (err != 0) {
			throw new PDFException(err);
		}
		
		// The native form is released before the wrapper is cleared. mForm is reset even if the
		// reflective clear fails, so the next loadForm builds a new wrapper. If the native release
		// fails, the exception leaves mForm in place.
		try {
			Method method = PDFForm.class.getDeclaredMethod("clear");
			method.setAccessible(true);
			
			try {
				method.invoke(mForm);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		
		mForm = null;
	}
	
	/**
	 * Start an asynchronous task which import pages from another document in a thread.
	 * 
	 * <br>Status Flags: Asychronous
	 * <ul>
	 * <li>Error possibly returned: 
	 * <br>e_errUnknown: Problems may occur.
	 * <br>e_errOutOfMemory: Out of memory.
	 * <br>e_errInvalidParam: Parameter is not valid, like invalid PDFDocument.
	 * <br>e_errNoAuthorised: doc(as source) cannot be used to import pageRanges to other documents.
	 * <br>e_errParamNotExist: missions is null and cannot continue.
	 * </ul>
	 * <br>Refer to {@link Progress}
	 * 
	 * @param dstDoc
	 *            [in] The document which imports pages.
	 * @param insertIndex
	 *            [in] At which page the source file imports after. The insertIndex is zero-based
	 *            and ranges from 0 to count-1. If it is 0, it will be imported from 
	 *            the first page; if the insertIndex is greater than count-1, it will
	 *            be imported from the last page.
	 * @param srcDoc
	 *            [in] Source document object, should be readable.
	 * @param pageRanges
	 *            [in] The source document import which pages. Array `ranges'
	 *            specifies the page ranges by pairs: 0, 3, 7, 9 means source
	 *            document import pages from 0 to 3 and from 7 to 9.
	 *            If srcDoc already has a form, and pageRanges is null, the page-level
	 *            fields will not be imported.
	 * @param layerName
	 *            [in] The name of layer to import from the source document. Null means all layers will be imported.
	 * @return If successful, the return value is a Progress object, otherwise a null pointer is returned. 
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 *             
	 */
	public static Progress startImportPages(PDFDocument dstDoc, int insertIndex, PDFDocument srcDoc, int[] pageRanges, String layerName) throws PDFException
	{
		// Both documents must be open. A null or closed one is reported as -9 here, not 9999.
		if(dstDoc == null || srcDoc == null || 0 == dstDoc.getHandle() || 0 == srcDoc.getHandle())
			throw new PDFException(-9);
		
		// Ranges come in start/end pairs, so a non-null array needs an even length of at least 2.
		// For example, {0, 3, 7, 9} imports pages 0–3 and 7–9, while {0, 3, 7} or {5} is rejected
		// with -9. null is passed through unchanged.
		if (pageRanges != null && (pageRanges.length < 2 || pageRanges.length%2 != 0))
			throw new PDFException(-9);
		
		// A negative insertIndex returns null without starting a task or raising an error.
		if(insertIndex < 0)
			return null;
		
		Long hProgress = new Long(0);
		
		int err;
		// A null layerName selects the import without a layer name. Any other name goes to the
		// layer-aware import.
		if (layerName == null) {
			err = Na_startImportPages(dstDoc.getHandle(), insertIndex, srcDoc.getHandle(), pageRanges, hProgress);
		}
		else {
			err = Na_startImportPagesWithLayers(dstDoc.getHandle(), insertIndex, srcDoc.getHandle(), layerName, pageRanges, hProgress);
		}
		// -14 returns null instead of a Progress. So does a failure inside createProgress, which
		// is only printed.
		if(err != 0 && err != -14)
			throw new PDFException(err);
	
		if(err == -14)
			return null;
		
		Progress progress = null;
		try {
			progress = Progress.createProgress(hProgress);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return progress;
	}
	
	/**
	 * Saves modifications to a file specified by the user.
	 * <br>Refer to {@link Progress} and {@link #saveAsWrapperFile}
	 * 
	 * <br>Status Flags: Asychronous
	 * <ul>
	 * 	<li>Error returned when parameter is invalid: e_errInvalidParam
	 *      <br>(1) file is null.
	 *      <br>(2) file was created from a null buffer.
	 *  <li>Error possibly returned: 
	 *      <br>e_errUnknown: Problems may occur.
	 *      <br>e_errOutOfMemory: Memory can not be allocated.
	 *      <br>e_errDataDirty: Data is dirty and cannot be saved as 
     *                          PDF because it may contain sensitive information as field or signature.
     *      <br>e_errItemNotFound: It is impossible to add annotations created from a file to another file.
 	 * </ul>
	 * 
	 * @param file
	 *            [in] A writable file. Fail if the original file is removed.
	 * @param flags
	 *            [in] The flags of save. The valid value is any combination of
	 *            {@link #SAVEFLAG_INCREMENTAL}, {@link #SAVEFLAG_NOORIGINAL},
	 *            {@link #SAVEFLAG_REMOVESECURITY} and {@link #SAVEFLAG_OBJECTSTREAM}.
	 *            If it is 0, the mode of save is INCREMENTAL. 
	 *            If the mode of origin is LINEARIZED, and save flag is not SAVEFLAG_INCREMENTAL, it will use
	 *            NOORIGINAL directly.
	 *            SAVEFLAG_OBJECTSTREAM is invalid if version is under 1.5.
	 * @return If successful, the return value is a Progress object, otherwise a null pointer is returned.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public Progress startSaveToFile(FileHandler file, int flags) throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		if (file == null || file.getHandle() == 0) throw new PDFException(-9);
		// Mode-1 files are refused here with -1. saveAsWrapperFile and exportAnnotsToFDF use the
		// same check, while importAnnotsFromFDF accepts only mode 1.
		if (getFileMode(file) == 1) throw new PDFException(-1);
		
		Long hProgress = new Long(0);
		
		// flags is an OR of SAVEFLAG bits. For example, SAVEFLAG_NOORIGINAL |
		// SAVEFLAG_OBJECTSTREAM = 2 | 8 = 10. The value is passed through unchecked, 0 included.
		int err = Na_startSaveToFile(this.documentHandle, file.getHandle(), flags, hProgress);
		
		if (err != 0) {
			throw new PDFException(err);
		}
		
		// A failure while wrapping the progress handle is only printed. null is then returned
		// although the native save was already started.
		Progress progress = null;
		try {
			progress = Progress.createProgress(hProgress);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return progress;
	}
	
	
	/**
	 * Save PDF document as a wrapper file.
	 * <br>Refer to {@link #startSaveToFile}.
	 * 
	 * <br>Status Flags: Synchronous
	 * <ul>
	 *  <li>Error returned when parameter is invalid: e_errInvalidParam
	 *      <br>(1) file is null.
	 *      <br>(2) file was created from a null buffer.
	 *  <li>Error possibly returned: 
	 *      <br>e_errUnknown: Problems may occur.
	 *      <br>e_errOutOfMemory: Memory can not be allocated.
	 *      <br>e_errFileOperate: Error of file's seek
	 *      <br>e_errNotSupport: Document is not valid.
	 *      <br>e_errParamNotExist: file operate is null
	 * </ul>
	 * 
	 * @param file
	 *            [in] A writable file. Fail if the original file is removed.
	 * @param wrapper
	 *            [in] The wrapper data.
	 * @param permFlag
	 *            [in] The user permissions.
	 * @param upsw
	 *            [in] The owner password.
	 * 
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public void saveAsWrapperFile(FileHandler file, PDFWrapperData wrapper, int permFlag, String upsw) throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		if (file == null || file.getHandle() == 0) throw new PDFException(-9);
		if (getFileMode(file) == 1) throw new PDFException(-1);
		
		int err = Na_saveAsWrapperFile(this.documentHandle, file.getHandle(), wrapper, permFlag, upsw);
		
		if (err != 0) {
			throw new PDFException(err);
		}
	}
	
	/**
	 * Set the document's action associated with the trigger event. 
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>Error possibly returned: e_errParamNotExist.
	 * <li>Error returned when parameter is invalid:
	 * <br>e_errInvalidParam: action is null or trigger is invalid.
	 * </ul>
	 * 
	 * @param trigger
	 *            [in] A trigger event of document's action. 
	 * 					The valid value is one of the following: 
	 * 		{@link #TRIGGER_DOC_DO}, {@link #TRIGGER_DOC_DP}, {@link #TRIGGER_DOC_DS}, 
	 * 		{@link #TRIGGER_DOC_WC}, {@link #TRIGGER_DOC_WP}, {@link #TRIGGER_DOC_WS}.
	 * @param index
	 *            [in] The index of the new action when this function is for setting action.
	 * @param action
	 *            [in] The new document action.
	 *            				<br>Invalid if it is set as one of types: UNKNOWN, GOTO, GOTOR and GOTOE.
	 * @return If the return value is true, it is successful; otherwise, it has failed.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public boolean setAction(int trigger, int index,  PDFAction action) throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		// Triggers 0 to 5 cover TRIGGER_DOC_DO through TRIGGER_DOC_DP; anything else is -9 before
		// the native call. insertAction, removeAction, removeAllActions, countActions, getAction
		// and doJavaScriptAction use the same range check.
		if (action == null || trigger < 0 || trigger > 5) throw new PDFException(-9);
		
		int error = Na_setAction(this.documentHandle, trigger, index, action.getHandle());
		// -14 makes the method return false instead of throwing.
		if (error != 0 && error != -14) throw new PDFException(error);
		
		return error != -14;
	}
	
	/**
	 * Insert the document's action associated with the trigger event.
	 *
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>Error returned when parameter is invalid:
	 * <br>e_errInvalidParam: action is null or trigger is invalid.
	 * </ul>
	 *
	 * @param trigger
	 *            [in] A trigger event of document's action.
	 * 					{@link #TRIGGER_DOC_DO}, {@link #TRIGGER_DOC_DP}, {@link #TRIGGER_DOC_DS},
	 * 					{@link #TRIGGER_DOC_WC}, {@link #TRIGGER_DOC_WP}, {@link #TRIGGER_DOC_WS}.
	 * @param index
	 *            [in] The index to where the new action is to be added.
	 * @param action
	 *            [in] The new document action.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public void insertAction(int trigger, int index, PDFAction action) throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		if (action == null || trigger < 0 || trigger > 5) throw new PDFException(-9);
		
		int error = Na_insertAction(this.documentHandle, trigger, index, action.getHandle());
		// Unlike setAction, every non-zero code is thrown here, -14 included.
		if (error != 0) throw new PDFException(error);
	}
	
	/**
	 * Remove an action at the specified position.
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>Error possibly returned: e_errParamNotExist, means no action at the specified position has been removed.
	 * <li>Error returned when parameter is invalid:
	 * <br>e_errInvalidParam: trigger is invalid.
	 * </ul>
	 * 
	 * @param trigger
	 *            [in] A trigger event of document's action. 
	 * 					{@link #TRIGGER_DOC_DO}, {@link #TRIGGER_DOC_DP}, {@link #TRIGGER_DOC_DS}, 
	 * 					{@link #TRIGGER_DOC_WC}, {@link #TRIGGER_DOC_WP}, {@link #TRIGGER_DOC_WS}.
	 * @param index
	 *            [in] The position of the action to be removed.
	 * @return If the return value is true, it is successful; otherwise, it has failed.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public boolean removeAction(int trigger, int index) throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		if (trigger < 0 || trigger > 5) throw new PDFException(-9);
		
		int error = Na_removeAction(this.documentHandle, trigger, index);
		if (error != 0 && error != -14) throw new PDFException(error);
		
		return error != -14;
	}
	
	/**
	 * Remove all of actions for the specified trigger event.
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>Error possibly returned: e_errParamNotExist, means no action has been removed for the specified trigger event.
	 * <li>Error returned when parameter is invalid:
	 * <br>e_errInvalidParam: trigger is invalid.
	 * </ul>
	 * 
	 * @param trigger
	 *            [in] A trigger event of document's action. 
	 * 					{@link #TRIGGER_DOC_DO}, {@link #TRIGGER_DOC_DP}, {@link #TRIGGER_DOC_DS}, 
	 * 					{@link #TRIGGER_DOC_WC}, {@link #TRIGGER_DOC_WP}, {@link #TRIGGER_DOC_WS}.
	 * @return If the return value is true, it is successful; otherwise, it has failed.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public boolean removeAllActions(int trigger) throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		if (trigger < 0 || trigger > 5)  throw new PDFException(-9);
		
		int error = Na_removeAllActions(this.documentHandle, trigger);
		if (error != 0 && error != -14) throw new PDFException(error);
		
		// -14 returns false, meaning nothing was removed for this trigger.
		return error != -14;
	}
	
	/**
	 * Set UI visibility by name.
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>Error possibly returned: 
	 * <br>e_errUnknown
	 * <br>e_errInvalidParam
	 * <br>e_errNotSupport
	 * </ul>
	 * 
	 * @param uiItem
	 *            [in] The valid UI names are : ToolBar, MenuBar, AnnotsPane,
	 *            PaneOptions, DocPane and PDFPane.
	 * @param isVisible
	 *            [in] If the value is true, the UI item can be seen, otherwise it cannot be seen.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public void setUIVisibility(String uiItem, boolean isVisible) throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		if (uiItem == null || uiItem.length() == 0) throw new PDFException(-9);
		
		int err = Na_setUIVisibility(this.documentHandle, uiItem, isVisible);
		if (err != 0) throw new PDFException(err);
	}
	
	/**
	 * Sets the non full screen page mode which specifies how to display the document on exiting full-screen mode. 
	 * The valid values are
	 * PDFPage.PAGEMODE_USENONE, 
	 * PDFPage.PAGEMODE_USEOUTLINES, 
	 * PDFPage.PAGEMODE_USETHUMBS, 
	 * PDFPage.PAGEMODE_USEOC, 
	 * PDFPage.PAGEMODE_FULLSCREEN,
	 * PDFPage.PAGEMODE_USEATTACHMENTS,
	 * PDFPage.PAGEMODE_ORIGIN(Indicating restore the original value of NonFullScreenPageMode when loading the document without being modified.), or 
	 * PDFPage.PAGEMODE_REMOVE(Indicating remove the NonFullScreenPageMode key from the document without being modified.).
	 * If the NonFullScreenPageMode key is found to be missing when setting through the mode,
	 * this method will first add the key before attempting to set it.
	 *
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>Error possibly returned: 
	 * <br>e_errUnknown
	 * <br>e_errInvalidParam
	 * <br>e_errNotSupport
	 * </ul>
	 *
	 * @param mode
	 *            [in] The non full screen page mode to be set. 
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public void setNonFullScreenPageMode(int mode) throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		
		int err = Na_setNonFullScreenPageMode(this.documentHandle, mode);
		if (err != 0) throw new PDFException(err);
	}
	
	/**
	 * Sets page-edit, text reading direction.
	 *
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>Error possibly returned: 
	 * <br>e_errUnknown
	 * <br>e_errInvalidParam
	 * <br>e_errOutOfMemory
	 * <br>e_errNotSupport
	 * </ul>
	 *
	 * @param readDirect
	 *            [in] March the value of the args {@link #READDIRECT_L2R}, {@link #READDIRECT_R2L}.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public void setReadingDirection(int readDirect) throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		// Only READDIRECT_L2R (0) and READDIRECT_R2L (1) are accepted.
		if (!(0 == readDirect || 1 == readDirect)) throw new PDFException(-9);
		
		int nRet = Na_setReadingDirection(this.documentHandle, readDirect);
		if (nRet != 0) throw new PDFException(nRet);
	}
	
	/**
	 * Sets the Area Type according to the key named unexposurePara.<br> 
	 * The valid area values are BleedBox, TrimBox, ArtBox, AllBoxes and None.
	 *
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>Error possibly returned: 
	 * <br>e_errUnknown
	 * <br>e_errInvalidParam
	 * <br>e_errOutOfMemory
	 * <br>e_errNotSupport
	 * </ul>
	 *
	 * @param type
	 *            [in] Name of key in the document's unexposure paras.
	 *            			Valid values: PrintArea, PrintClip, ViewArea, ViewClip, AppArea. 
	 * @param area
	 *            [in] Area types.The valid value is between 0 and 4 indcating BleedBox, TrimBox, ArtBox, AllBoxes and None.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public void setAreaType(String type, int area) throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		// area must be 0 to 4, the BleedBox, TrimBox, ArtBox, AllBoxes and None values listed
		// above; type must be non-empty.
		if (type == null || type.length() == 0 || area < 0 || area > 4) throw new PDFException(-9);
		
		int nRet = Na_setAreaType(this.documentHandle, type, area);
		if (nRet != 0) throw new PDFException(nRet);
	}
	
	/**
	 * Sets default print scale according to the PrintScale attribute of the ViewerPerferences.
	 *
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>Error possibly returned: 
	 * <br>e_errUnknown
	 * <br>e_errInvalidParam
	 * <br>e_errOutOfMemory
	 * <br>e_errNotSupport
	 * </ul>
	 *
	 * @param printScale
	 *            [in] The value of print scale.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public void setPrintScale(String printScale) throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		if (printScale == null || printScale.length() == 0) throw new PDFException(-9);
		
		int nRet = Na_setPrintScale(this.documentHandle, printScale);
		if (nRet != 0) throw new PDFException(nRet);
	}
	
	/**
	 * Sets default print copy number according to the Duplex attribute of the ViewerPerferences.
	 *
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>Error possibly returned: 
	 * <br>e_errUnknown
	 * <br>e_errOutOfMemory
	 * <br>e_errNotSupport
	 * </ul>
	 *
	 * @param copies
	 *            [in] The value of print copies.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public void setPrintCopies(int copies) throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		
		int nRet = Na_setPrintCopies(this.documentHandle, copies);
		if (nRet != 0) throw new PDFException(nRet);
	}
	
	/**
	 * Get default print page ranges according to the PageRange attribute of the ViewerPerferences.
	 *
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>Error possibly returned: 
	 * <br>e_errUnknown
	 * <br>e_errOutOfMemory
	 * <br>e_errNotSupport
	 * </ul>
	 * 
	 * @return A pair array: first int indicates start page of the range, second int indicates end page of the range.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public int[] getPrintRanges() throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		
		Integer ret = new Integer(0);
		int[] ranges = Na_getPrintRanges(this.documentHandle, ret);
		
		if (ret.intValue() != 0 && ret.intValue() != -14)
			throw new PDFException(ret.intValue());
		
		return ranges;
	}
	
	/**
	 * Set default print page ranges according to the PageRange attribute of the ViewerPerferences.
	 *
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>Error possibly returned: 
	 * <br>e_errUnknown
	 * <br>e_errInvalidParam
	 * <br>e_errOutOfMemory
	 * <br>e_errNotSupport
	 * </ul>
	 * 
	 * @param pageRanges
	 *            [in] A pair array: first int indicates start page of the range, second int indicates end page of the range.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public void setPrintRanges(int[] pageRanges) throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		// null or an empty array is rejected with -9; the array is otherwise passed on unchecked.
		if (pageRanges == null || pageRanges.length == 0) throw new PDFException(-9);
		
		int err = Na_setPrintRanges(this.documentHandle, pageRanges);
		if (err != 0) throw new PDFException(err);
	}
	
	/**
	 * Create an empty PDF page and insert it at any position of the document.
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * </ul>
	 * 
	 * @param pageIndex
	 *            [in] The index in every page where the new
	 *            page is to be inserted.
	 * @return A PDFPage object
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public PDFPage createPage(int pageIndex) throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		
		Long pageHandle = new Long(0);
		int err = Na_createPage(this.documentHandle, pageIndex, pageHandle);
		
		if (err != 0) {
			throw new PDFException(err);
		}
		
		// Tells getPDFPageFromHandle to mark the wrapper it builds as newly created.
		synchronized (mPages) {
			isPageNewCreated = true;
			return getPDFPageFromHandle(pageIndex, pageHandle);
		}
	}
	
	/**
	 * Delete a PDF page at any position of the document.
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>Error returned when parameter is invalid:
	 * <br>e_errInvalidParam: page is null or already closed.
	 * </ul>
	 * 
	 * @param page
	 *            [in] A PDFPage object
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public void deletePage(PDFPage page) throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		if (page == null || page.getHandle() == 0) throw new PDFException(-9);
		
		// The wrapper leaves the cache before the native delete, so it is uncached even if the
		// delete fails. Its handle is not zeroed here.
		removePageFromHash(page);
		int err = Na_deletePage(page.getHandle());
		if (err != 0) throw new PDFException(err);
	}
	
	/**
	 * Get the action count of the document trigger.
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>Error returned when parameter is invalid:
	 * <br>e_errInvalidParam: trigger is invalid.
	 * </ul>
	 * 
	 * @param trigger
	 *            [in] A trigger event of document's action.
	 * 					{@link #TRIGGER_DOC_DO}, {@link #TRIGGER_DOC_DP}, {@link #TRIGGER_DOC_DS}, 
	 * 					{@link #TRIGGER_DOC_WC}, {@link #TRIGGER_DOC_WP}, {@link #TRIGGER_DOC_WS}.
	 * @return The number of the actions.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public int countActions(int trigger) throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		if (trigger < 0 || trigger > 5) throw new PDFException(-9);
		
		Integer count = new Integer(0);
		int err = Na_countActions(this.documentHandle, trigger, count);
		if (err != 0) throw new PDFException(err);
		
		return count.intValue();
	}
	
	 /**
     * Get the document's action associated with the trigger event.
     * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>Error possibly returned: e_errParamNotExist, means action is null.
	 * <li>Error returned when parameter is invalid: 
	 * <br>e_errInvalidParam(1): index out of range
	 * <br>e_errInvalidParam(2): trigger is invalid.
	 * </ul>
     * @param trigger
     *            [in] A trigger event of document's action.
	 * 					{@link #TRIGGER_DOC_DO}, {@link #TRIGGER_DOC_DP}, {@link #TRIGGER_DOC_DS},
	 * 					{@link #TRIGGER_DOC_WC}, {@link #TRIGGER_DOC_WP}, {@link #TRIGGER_DOC_WS}.
     * @param index
     *            [in] The index of the document action. Ranges from 0 to 'count -1 'and 'count' is the return value of method {@link #countActions}.
     * @return  PDFAction object.
     * @throws PDFException
     *           If the meathod fails, the exception indicates the error code.
     */
	public PDFAction getAction(int trigger, int index) throws PDFException {
		PDFAction action = null;
		if (this.documentHandle == 0) throw new PDFException(9999);
		if (trigger < 0 || trigger > 5) throw new PDFException(-9);
		
		Long actionHandle = new Long(0);
		int error = Na_getAction(this.documentHandle, trigger, index, actionHandle);
		
		// -14 returns null. Otherwise the wrapper comes from PDFAction's getAction through
		// reflection, and any reflection failure also leaves null.
		if (error != 0 && error != -14) throw new PDFException(error);
		
		if (error != -14) {	
			try {
				Method method = PDFAction.class.getDeclaredMethod("getAction", long.class);
				method.setAccessible(true);
				
				try {
					action = (PDFAction) method.invoke(null, actionHandle);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
				
				method.setAccessible(false);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
		
		return action;
	}
	
	
	/**
	 * Initiate JavaScript
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>Error possibly returned: 
	 * <br>e_errUnknown
	 * </ul>
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public void initiateJavaScript() throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		
		int err = Na_initiateJavaScript(this.documentHandle);
		if (err != 0) {
			throw new PDFException(err);
		}
	}
	
	/**
	 * Perform JavaScript Action
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>Error possibly returned: 
	 * <br>e_errUnknown
	 * <br>e_errParamNotExist, means the document has no js actions or it's js pool is empty
	 * <br>e_errInvalidParam
	 * </ul>
	 * @param jsAction
	 *            [in] The js action is one of 
	 * 					{@link #TRIGGER_DOC_WC}, {@link #TRIGGER_DOC_WS}, {@link #TRIGGER_DOC_DS},
	 *              {@link #TRIGGER_DOC_WP}, {@link #TRIGGER_DOC_DP}
	 * @return If the return value is true, JavaScript action exists, otherwise it doesn't.
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public boolean doJavaScriptAction(int jsAction) throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		if (jsAction < 0 || jsAction > 5) throw new PDFException(-9);
		
		int err = Na_doJavaScriptAction(this.documentHandle, jsAction);
		
		if (err != 0 && err != -14) {
			throw new PDFException(err);
		}
		
		// -14 returns false rather than throwing.
		return err != -14;
	}
	
	/**
	 * Export all the annotations from pdf to fdf.
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>Error returned when parameter is invalid:
	 * <br>e_errInvalidParam: pdfPath is null or fdf is null.
	 * <li>Error possibly returned: 
	 * <br>e_errUnknown
     * <br>e_errFileOperate
	 * <br>e_errNotSupport, means it is not supported yet.
	 * </ul>
	 * 
	 * @param pdfPath
	 *            [in] The full path of pdf.
	 * @param fdf
     *            [in] A fileHandler object. The fdf file name extension is ".fdf".
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public void exportAnnotsToFDF(String pdfPath, FileHandler fdf) throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		
		if (pdfPath == null || pdfPath.length() == 0) throw new PDFException(-9);
		if (fdf == null || fdf.getHandle() == 0) throw new PDFException(-9);
		
		if (getFileMode(fdf) == 1) throw new PDFException(-1);
		
		int err = Na_exportAnnotsToFDF(this.documentHandle, pdfPath, fdf.getHandle());
		if (err != 0) throw new PDFException(err);
	}
	
	/**
	 * Import all the annotations from fdf to pdf.
	 * 
	 * <br>Status Flags:
	 * <ul>
	 * <li>Synchronous
	 * <li>Error returned when parameter is invalid:
	 * <br>e_errInvalidParam: fdf is null.
	 * <li>Error possibly returned: 
	 * <br>e_errUnknown
     * <br>e_errFileOperate
	 * <br>e_errParamNotExist, means failed to parse FDF file.
	 * <br>e_errNotSupport, means it is not supported yet.
	 * </ul>
	 * 
	 * @param fdf
     *            [in] A fileHandler object. The fdf file name extension is ".fdf".
	 * @throws PDFException
	 *             If the method fails, the exception indicates the error
	 *             code.
	 */
	public void importAnnotsFromFDF(FileHandler fdf) throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		
		if (fdf == null || fdf.getHandle() == 0) throw new PDFException(-9);
		
		// Only mode-1 files are accepted here. Any other mode, including -1 from a failed
		// reflective read, is refused with -1.
		if (getFileMode(fdf) != 1) throw new PDFException(-1);
		
		int err = Na_importAnnotsFromFDF(this.documentHandle, fdf.getHandle());
		if (err != 0) throw new PDFException(err);
	}
	
	/**
     * Create a LayerContext object.
     * 
     * <br>Status Flags:
     * <ul>
     * <li>Error possibly returned: 
     * <br>e_errInvalidParam:if the parameter usage is an invalid value.
     * <br>e_errParamNotExist,of Layers haven't exist in the document.
     * <br>e_errUnknown:if the document has been closed or some other errors.such as Layers is abnormal.
     * </ul>
     * <br>Refer to {@link LayerContext}.
     * 
     * @param usage
     *          [in] usage: Identifies the use to which this optional content group is put.
     *          The valid values are 0 to 3.
     * @return A LayerContext object.
     * @throws PDFException
     *             If the method fails, the exception indicates the error
     *             code.
     */
	public LayerContext createLayerContext(int usage) throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);

		// usage must be 0 to 3.
		if (usage < 0 || usage > 3) throw new PDFException(-9);

		Long lcHandle = new Long(0);
		int err = Na_createLayerContext(this.documentHandle, usage, lcHandle);
		
		if (err != 0) throw new PDFException(err);
		
		// Reflection failures are only printed, and null is returned after the native context was
		// already created.
		LayerContext layerContext = null;
		try {
			Constructor<LayerContext> constructor = LayerContext.class.getDeclaredConstructor(new Class[] {long.class, PDFDocument.class});
			constructor.setAccessible(true);
			
			try {
				layerContext = constructor.newInstance(new Object[] {lcHandle, this});
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			
			constructor.setAccessible(false);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		
		return layerContext;
	}
	
	/**
     * Get a top level LayerNode which includes all the layers of this document.
     * 
     * <br>Status Flags:
     * <ul>
     * <li>Error possibly returned: 
     * <br>e_errParamNotExist, of Layers or OCG Order haven't exist in the document.
     * <br>e_errParseContentFailed: if Layers is abnormal.
     * <br>e_errUnknown: if the document has been closed.
     * </ul>
     * <br>Refer to {@link LayerNode}
     * 
     * @return The top level LayerNode, or null if the document has no layers.
     * @throws PDFException
     *             If the method fails, the exception indicates the error
     *             code.
     */
	public LayerNode enumLayers() throws PDFException {
		if (this.documentHandle == 0) throw new PDFException(9999);
		
		Long nodeHandle = new Long(0);
		int err = Na_enumLayers(this.documentHandle, nodeHandle);
		
		// -14 means the document has no layers and is returned as null.
		if (err == -14) return null;
		
		if (err != 0 && err != -14) throw new PDFException(err);
		
		// As with the layer context, a reflection failure is only printed and null is returned.
		LayerNode node = null;
		try {
			Constructor<LayerNode> constructor = LayerNode.class.getDeclaredConstructor(new Class[] {long.class, boolean.class});
			constructor.setAccessible(true);
			
			try {
				node = constructor.newInstance(new Object[] {nodeHandle, true});
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			
			constructor.setAccessible(false);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		
		return node;
	}
}
