/*
 * Reads an EPUB zip into an EpubBook. readZipNew parses the container, encryption, OPF manifest,
 * metadata and spine, then media overlays, printed page markers, the table of contents, glossary
 * and footnotes. When the static context is a ReadingActivity, the spine is replaced by a pseudo
 * spine with one reference per rendered page. To build it, each spine item is loaded into an
 * off-screen WebView laid out in CSS columns, and a JSON array describing that item's pages is
 * turned into per-page references. These arrays are appended to a per-unit index file, and a later
 * session replays the file instead of rendering again. All state is static, so only one book is
 * read at a time; setContext and setWebView must be called before readZipNew.
 */
package com.solrirel.etextbooks2.model.epub2.readers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.StreamProvider;
import com.solrirel.etextbooks2.exceptions.ParseBookException;
import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.model.epub3.Constants;
import com.solrirel.etextbooks2.model.epub3.EncryptedItem;
import com.solrirel.etextbooks2.model.epub3.Encryption;
import com.solrirel.etextbooks2.model.epub3.EpubBook;
import com.solrirel.etextbooks2.model.epub3.NCXResource;
import com.solrirel.etextbooks2.model.epub3.Spine;
import com.solrirel.etextbooks2.model.epub3.parse.Resource;
import com.solrirel.etextbooks2.model.epub3.parse.Resources;
import com.solrirel.etextbooks2.model.epub3.parse.SpineReference;
import com.solrirel.etextbooks2.model.epub3.readers.FootnoteFormat;
import com.solrirel.etextbooks2.model.epub3.readers.FootnoteReader;
import com.solrirel.etextbooks2.model.epub3.readers.GlossaryFormat;
import com.solrirel.etextbooks2.model.epub3.readers.GlossaryReader;
import com.solrirel.etextbooks2.model.epub3.readers.MetaDataReader;
import com.solrirel.etextbooks2.model.epub3.readers.TOCReader;
import com.solrirel.etextbooks2.proxy.webserver.UrlProcessor;
import com.solrirel.etextbooks2.proxy.webserver.ZipWebServer;
import com.solrirel.etextbooks2.proxy.webserver.ZipWebServerHandler;
import com.solrirel.etextbooks2.reading.ReadingActivity;
import com.solrirel.etextbooks2.reading.rendering.JSInterface;
import com.solrirel.etextbooks2.reading.rendering.ReadableUnit;
import com.solrirel.etextbooks2.reading.rendering.epub2.Epub2ReaderCallbackClient;
import com.solrirel.etextbooks2.reading.rendering.epub3.ScaleUtil;
import com.solrirel.etextbooks2.reading.smil.SmilParser;
import com.solrirel.etextbooks2.reading.smil.data.Smil;
import com.solrirel.etextbooks2.util.DOMUtil;
import com.solrirel.etextbooks2.util.DeviceUtil;
import com.solrirel.etextbooks2.util.Extensions;
import com.solrirel.etextbooks2.util.IOUtil;
import com.solrirel.etextbooks2.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Members are static and share one set of fields, so a second readZipNew started during pagination
 * would overwrite the book, references and counters the first one is still using.
 */
public class Epub2Reader 
{
    /**
     * Spine under construction during pagination, holding one SpineReference per page; it becomes
     * the book's spine once every item has been processed.
     */
    static Spine pseudoSpine;
    public static WebView pseudoView;
    static ZipWebServer pseudoWebServer;
    /**
     * Index of the next spine item to load, which is one past the item whose page JSON the next
     * loadPseudoHTMLPage call is expected to carry.
     */
    static int currentPseudoPageIndex = 0;
    static Activity context;
    static EpubBook book;
    /**
     * Items of the spine parsed from the OPF; pagination walks this list in order.
     */
    static List<SpineReference> references;
    static Spine actualSpine;
    /**
     * screenWidth and screenHeight are physical pixels after the bar adjustments in
     * createPseudoWebView; columnWidth and heightHTML are the same sizes divided by density, in
     * CSS pixels.
     */
    static int screenWidth, screenHeight, columnWidth, heightHTML;
    static float density;
    /**
     * Reset to false when pagination starts and set to true only once the pseudo spine has been
     * filled.
     */
    static boolean isCompleted = false;
    static Handler handler;
    /**
     * Running count of pages across all items of the unit; it is also the index of the next slot
     * in referencesForEpub2.
     */
    static int pseudoPageCount = 0;
    /**
     * Holds the original item reference once per page, in page order.
     */
    static List<SpineReference> referencesForEpub2;
    /**
     * Holds one per-page copy of each item's Resource, carrying page name, offsets, CFI and
     * bookmarks; this list becomes the pseudo spine.
     */
    static List<SpineReference> referencesForEpub2new;
    /**
     * True when an index file from an earlier session is being replayed, which skips rendering,
     * writing and the web server.
     */
    private static boolean isEpub2PageIndexingFilePresent;
    /**
     * Non-null only while a new index file is being written; updateEPub2SpineComplete sets it back
     * to null, and onStop relies on that to detect an unfinished file.
     */
    private static FileWriter writer = null;
    private static File pageIndexingFile;
    /**
     * Besides naming the file, this string is the SharedPreferences key under which a stored page
     * count is compared in checkPageDifferenceAndDeleteAnnotations.
     */
    private static String pageIndexingFileName;
 
    /**
     * One index file per readable unit is kept here, named from the unit id.
     */
    public static final File PAGE_INDEX_FOLDER = new File(ETextBooksApplication.getInstance().getInternalPath(), "pageIndexing");
    /**
     * HTML fragment read once from assets and shared by every later page load; it is empty when
     * the asset cannot be read.
     */
    protected static String jsIncludeString;
    
    /**
     * Indicates whether the page count changed across sessions.
     */
    public static boolean isPageCountExceeded = false;
    
    static {
    	// Creating the folder at class load lets the FileWriter in updateEpub2Spine create its
    	// file without checking first.
    	if (!PAGE_INDEX_FOLDER.exists()) {
    		PAGE_INDEX_FOLDER.mkdirs();
    	}
    }
   
    /**
     * finds the path of content.opf file
     * 
     * @param streamProvider
     *            provides the input streams for the requested entries of zip
     * @return the path of content.opf file if succes else the default path i.e.
     *         OEBPS/content.opf
     * @throws IOException
     */
    public static String findOpfPathFromSteam(StreamProvider streamProvider)
            throws IOException 
    {
        // Used when container.xml is missing or cannot be parsed.
        String result = "OEBPS/content.opf";
        
        InputStream is = streamProvider.getStream("META-INF/container.xml");
        if (is != null) 
        {
            try 
            {
                Document document = DOMUtil.getFromStream(is);
                // Only the first rootfile element is used. If that element has no full-path
                // attribute, the DOM returns an empty string rather than the default.
                result = getOpfPath(document);
            }
            catch (SAXException e) 
            {
                e.printStackTrace();
            }
            catch (ParserConfigurationException e) 
            {
                e.printStackTrace();
            }
            finally 
            {
                // Closed in finally so a parse failure does not leave the zip entry stream open.
                is.close();
            }
        }
        
        return result;
    }
    
    /**
     * Returns null when encryption.xml is absent, and also when parsing fails, because the
     * Encryption object is created only after the document has parsed.
     */
    private static Encryption parseEncryption(StreamProvider streamProvider) throws IOException 
    {
        Encryption result = null;
        InputStream is = streamProvider.getStream("META-INF/encryption.xml");
        if (is != null) 
        {
            try 
            {
                Document document = DOMUtil.getFromStream(is);
                result = new Encryption();
                Element rootElement = document.getDocumentElement();
                NodeList list = rootElement.getElementsByTagName("EncryptedData");
                int len = list.getLength();
                for (int i = 0; i < len; i++) 
                {
                    EncryptedItem item = new EncryptedItem();
                    Element encryptData = (Element) list.item(i);
                    // Each EncryptedData element gives one item, taking the Algorithm of its first
                    // EncryptionMethod and the URI of the first CipherReference inside its first
                    // CipherData.
                    Element encryptionMethod = ((Element) encryptData.getElementsByTagName("EncryptionMethod").item(0));
                    String alg = encryptionMethod.getAttributes().getNamedItem("Algorithm").getNodeValue();
                    item.setAlgorithm(alg);
                    Element cipherData = ((Element) encryptData.getElementsByTagName("CipherData").item(0));
                    Element uri = ((Element) cipherData.getElementsByTagName("CipherReference").item(0));
                    String path = uri.getAttributes().getNamedItem("URI").getNodeValue();
                    item.setPath(path);
                    result.addItem(item);
                }
            }
            catch (SAXException e) 
            {
                e.printStackTrace();
            } 
            catch (ParserConfigurationException e) 
            {
                e.printStackTrace();
            } 
            finally 
            {
                is.close();
            }
        }
        return result;
    }

    /**
     * Any failure while walking the document, such as a missing rootfiles element, falls back to
     * the same default path that findOpfPathFromSteam uses.
     */
    private static String getOpfPath(Document ocf) 
    {
        try 
        {
            Element rootfilesElement = (Element) ocf.getDocumentElement().getElementsByTagName("rootfiles").item(0);
            Element rootFileElement = (Element) rootfilesElement.getElementsByTagName("rootfile").item(0);
            return rootFileElement.getAttribute("full-path");
        }
        catch (Exception e) 
        {
            e.printStackTrace();
            return "OEBPS/content.opf";
        }
    }
       
    /**
     * Returns null when the OPF has no manifest element, otherwise a Resources map keyed by item
     * id.
     */
    private static Resources parseManifest(Document opfDocument) 
    {
        Resources resources = new Resources();
        Element rootElement = opfDocument.getDocumentElement();
        // Manifest and item elements are matched in the root element's namespace, so elements in
        // any other namespace are not found.
        String xmlns = rootElement.getNamespaceURI();
        NodeList manifestElements = rootElement.getElementsByTagNameNS(xmlns, "manifest");
        if (manifestElements.getLength() == 0) 
        {
            resources = null;
        } 
        else 
        {
            Element manifestElement = (Element) manifestElements.item(0);
            if (manifestElement == null) {
                resources = null;
            } else {
                NodeList resourceElements = manifestElement.getElementsByTagNameNS(xmlns, "item");
                for (int i = 0; i < resourceElements.getLength(); i++) {
                    Element itemElement = (Element) resourceElements.item(i);

                    // DOM getAttribute returns an empty string for an absent attribute, so a
                    // missing media-overlay or properties value arrives as "" rather than null.
                    String id = itemElement.getAttribute("id");

                    String href = itemElement.getAttribute("href");
                   	String mediaOver = itemElement.getAttribute("media-overlay");
                    String properties = itemElement.getAttribute("properties");
                    Resource r = new Resource(id, href, mediaOver, properties);
                    resources.add(id, r);
                }
            }
        }
        return resources;
    }
    
    /**
     * Finishes pagination. It is called from loadPseudoHTMLPage after the last spine item, and
     * setting the book's spine here is what ends the wait in parseOpfDocument.
     */
    private static void updateEPub2SpineComplete()
    {
    	Log.d("ETextBooks_EpubReader", "updateEPub2SpineComplete");
    	// Only a freshly rendered unit owns a writer and a server; a replayed unit created
    	// neither.
    	if(!isEpub2PageIndexingFilePresent)
    	{
    		try {
				writer.flush();
				writer.close();
				// Clearing the writer marks the index file as complete, so onStop will no longer
				// delete it.
				writer = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
    		
    		// The server was started lazily for the first rendered item and reused for every later
    		// one.
    		pseudoWebServer.stop();
    		pseudoWebServer = null;
    	}
    	
    	// WebView methods must run on the UI thread, so the cleanup is posted there instead of
    	// being run on the parsing thread.
    	context.runOnUiThread(new Runnable() {
            @Override
            public void run() 
            {
            	pseudoView.clearCache(true);
                pseudoView.clearFormData();
                pseudoView.clearHistory();
            }
        });
        // The page references are set before this point, in loadPseudoHTMLPage's completion
        // branch.
        book.setSpine(pseudoSpine);
    }

    
    /**
     * Starts pagination for a spine parsed from the OPF. The index file name comes from the
     * current readable unit's id, so each unit has its own cached pagination.
     */
    private static void updateEpub2Spine(Spine res) 
    {
    	Log.d("ETextBooks_EpubReader", "updateEpub2Spine");
    	actualSpine = res;
    	references = actualSpine.getReferences();
        isCompleted = false;
       
        referencesForEpub2 = new ArrayList<SpineReference>();
        referencesForEpub2.clear();
        referencesForEpub2new = new ArrayList<SpineReference>();
        referencesForEpub2new.clear();
        
        currentPseudoPageIndex = 0;
        pseudoSpine = new Spine();
        pseudoPageCount = 0;
        
        ReadableUnit readableUnit = ETextBooksApplication.getInstance().getCurrentReadableUnit();
        pageIndexingFile = new File(PAGE_INDEX_FOLDER, readableUnit.getId() +  "_epub2CustomPageIndexingFile");
        pageIndexingFileName = readableUnit.getId() +  "_epub2CustomPageIndexingFile";
        
        // When a file exists, it is replayed synchronously on this thread and no WebView is
        // configured or loaded.
        if(pageIndexingFile.exists())
        {
        	isEpub2PageIndexingFilePresent = true;
        	// The dummy call finds the index at 0 and, because the file is present, only advances
        	// it to 1 without rendering. Each stored chunk then attaches to the item before the
        	// index and advances it. With 3 items and 3 chunks, the third chunk reaches the
        	// completion branch.
        	loadPseudoHTMLPage("dummyInitializer");
        	try 
        	{
        		FileInputStream fileInputStream = new FileInputStream(pageIndexingFile);
				String jsonDataFromFile = Extensions.toString(fileInputStream);
				fileInputStream.close();
				
				if(Extensions.isNotEmpty(jsonDataFromFile))
	        	{
	        		// String.split drops trailing empty strings. A file holding "A~sep~B~sep~"
	        		// yields the two chunks A and B, even though each chunk was written with a
	        		// separator after it.
	        		String[] jsonObjects = jsonDataFromFile.split("~hmhepub2~");
	        		for(int c = 0; c < jsonObjects.length; c++)
	        	    {
	        			loadPseudoHTMLPage(jsonObjects[c]);
	        	    }
	        	}
				
			}
        	catch (Exception e) 
        	{
				e.printStackTrace();
			}
        }
        
        else
        {
        	isEpub2PageIndexingFilePresent = false;
        	try 
        	{
				// If the file cannot be created, the error is only printed and writer stays null.
				writer = new FileWriter(pageIndexingFile);
			} 
        	catch (IOException e) 
        	{
				e.printStackTrace();
			}
        	// Sizes and WebView settings must be in place before the first item is rendered by the
        	// call that follows.
        	createPseudoWebView();
        	loadPseudoHTMLPage("dummyInitializer");
        }
    }
    
    /**
     * Each call does two things. First, unless given the dummy value, it turns the JSON page array
     * for the previous item into per-page references. Then it either loads the next item into the
     * off-screen WebView, or, after the last item, finishes the pseudo spine. Rendering is
     * asynchronous: the injected script reports back through the CommunicationInterface JavaScript
     * bridge.
     */
    public static void loadPseudoHTMLPage(String jsonData)
    {
    	Log.d("ETextBooks_EpubReader", "loadPseudoHTMLPage call");
    	
    	/*
    	 * if json data means epub2 page has completed once 
    	 */
    	if(jsonData != "dummyInitializer")
    	{
    		// The raw chunk is stored before it is parsed, so the file keeps the input even when
    		// parsing fails.
    		if(!isEpub2PageIndexingFilePresent)
    		{
    			writeJsonDataToIndexingFile(jsonData);
    		}
    		
    		try 
    		{
    			// The array holds one object per rendered page of the item. Each object has the
    			// string fields name, characterOffset and cfi, plus a bookmarks array of strings.
    			JSONArray pagesToDivideJsonArray = new JSONArray(jsonData);
				int currentReflowablePageCount = pagesToDivideJsonArray.length();
				
				// The JSON always belongs to the item loaded by the previous call, which sits one
				// before currentPseudoPageIndex.
				SpineReference spineReference1 = references.get(currentPseudoPageIndex - 1);
				for(int j = 0; j < currentReflowablePageCount; j++)
				{
					JSONObject obj = null;
					obj = pagesToDivideJsonArray.getJSONObject(j);
					
					referencesForEpub2.add(spineReference1);
					// referencesForEpub2 and pseudoPageCount grow together by one per page, so
					// get(pseudoPageCount) is always the reference just added. pseudoPageCount counts
					// pages across all items of the unit.
					Resource res = referencesForEpub2.get(pseudoPageCount).getResource();
					
					String id = res.getId();
					String href = res.getHref();
					String mediaOver = res.getMediaOverlayId();
					String properties = res.getProperties();
					Resource tempRes = new Resource(id, href, mediaOver, properties);
					// The multiplier is the page's 0-based position within its item. An item with
					// 3 page objects yields copies with multipliers 0, 1 and 2, and
					// pseudoPageCount grows by 3.
					tempRes.setOffsetMultiplier(j);
					
					tempRes.setName(obj.getString("name"));
					tempRes.setCharacterOffset(obj.getString("characterOffset"));	
					tempRes.setCfi(obj.getString("cfi"));
					
					// A missing key throws JSONException, which ends this item's loop; pages added
					// before the failing object are kept.
					JSONArray jsonArr =  obj.getJSONArray("bookmarks");
					String[] strArr = new String[jsonArr.length()];
					for(int p = 0; p < jsonArr.length(); p++)
					{
						strArr[p] = jsonArr.getString(p);
					}
					tempRes.setBookmarks(strArr);
					
					SpineReference refNew = new SpineReference(tempRes);
					referencesForEpub2new.add(refNew);
					pseudoPageCount++;
				}
			}
    		catch (JSONException e) 
    		{
				e.printStackTrace();
			}
    	}
    	
    	
    	// Index below the item count means there is another item to handle; otherwise every item
    	// has been paged and the pseudo spine is completed.
    	if (currentPseudoPageIndex < actualSpine.getReferences().size()) 
        {
    		// During replay this branch only advances the index; rendering happens only when
    		// building a new index file.
    		if(!isEpub2PageIndexingFilePresent)
    		{
    			String startHref = references.get(currentPseudoPageIndex).getResource().getHref();
	           
	            // Item hrefs are relative to the OPF directory, so the content root is prefixed to
	            // form the zip entry path.
	            String pseudoHtmlText = readHtmlText(book.getContentRoot() + startHref);
	            // Returns null when the page declares no charset; UTF-8 is then used when the page
	            // is loaded.
	            final String charset = parseCharset(pseudoHtmlText);
	            
	            // Started for the first rendered item and kept until updateEPub2SpineComplete, so
	            // every item shares one server.
	            if (pseudoWebServer == null) 
	            {
	                pseudoWebServer = new ZipWebServer(book, new ZipWebServerHandler(book), ETextBooksApplication.getInstance().getInternalPath());
	                try 
	                {
	                    pseudoWebServer.start();
	                } 
	                catch (IOException e) 
	                {
	                    e.printStackTrace();
	                }
	            }
	            UrlProcessor urlProcessor = pseudoWebServer.getUrlProcessor();
	            // Using the server's URL as base lets relative links in the page, such as images
	            // and stylesheets, resolve through the server.
	            final String baseUrl = urlProcessor.wrap(book.getContentRoot() + startHref);
	            // These are 80 less than the page size in CSS pixels; the inner container built
	            // below also has a 40px margin on every side.
	            final int calculatedColWidth = columnWidth - 80;
	    		final int calculatedColHeight = heightHTML - 80;
	    		
	    		String pseudoHtmlText_with_meta = pseudoHtmlText;
	    	    // The viewport meta goes before the first </head>, carrying a placeholder scale
	    	    // that is replaced a few lines down. A page without </head> gets no viewport.
	    	    int headIndex = pseudoHtmlText.indexOf("</head>");
	    	    if (headIndex != -1)
	    	    {
	    	    	String META_FOR_EPUB2 = "<meta name=\"viewport\" content=\"width="
	    	        		+ columnWidth
	    	        		+ ", height="
	    	        		+ heightHTML
	    	        		+ ", initial-scale=initialScaleValue\" />";
	    	        pseudoHtmlText_with_meta = pseudoHtmlText_with_meta.substring(0, headIndex);
	    	        pseudoHtmlText_with_meta += META_FOR_EPUB2;
	    	        pseudoHtmlText_with_meta += pseudoHtmlText.substring(headIndex);
	    	        
	    	        pseudoHtmlText = pseudoHtmlText_with_meta; // this has all other stuff + meta vp
	    	    }

	    	    String strRegex = "initialScaleValue";
	            boolean stretchMode = false;
	            // Portrait devices, where width is less than height, scale to both width and
	            // height; landscape scales to width only.
	            if (DeviceUtil.getDeviceWidthInPixels() < DeviceUtil.getDeviceHeightInPixels()) 
	            {
	                stretchMode = true;
	            }
	
	            final boolean bStretchMode = stretchMode;
	            Rect port = new Rect(0, 0, screenWidth, screenHeight);
	            
	            float scaleVal = ScaleUtil.getScaleValue(pseudoView, port,stretchMode ? ScaleUtil.StretchMode.WIDTHANDHEIGHT: ScaleUtil.StretchMode.WIDTH,pseudoHtmlText, density);
	
	            // Replaces each placeholder with the computed number. With a scale of 1.5 the tag
	            // ends in initial-scale=1.5.
	            pseudoHtmlText = pseudoHtmlText.replaceAll(strRegex, scaleVal + "");
	            final String text = pseudoHtmlText;
	
	            // The scale value was computed on this thread, while scaleReflowableContent runs
	            // on the UI thread because it works on the WebView.
	            context.runOnUiThread(new Runnable() 
	            {
	
	                @Override
	                public void run() 
	                {
	                    ScaleUtil.scaleReflowableContent(pseudoView, port, bStretchMode ? ScaleUtil.StretchMode.WIDTHANDHEIGHT: ScaleUtil.StretchMode.WIDTH, text);
	                }
	            });
	            
	            // add the onload handler and layout style to the body tag
	            final String BODY_TAG_TO_ADD = "<body";
	            // Inserted right after the first "<body", so onBodyLoad runs when the page loads
	            // and the body gets no margin or padding.
	            String jsInjectedString = " onload=\"onBodyLoad()\" style=\"overflow:auto !important; position:relative; margin:0px; -moz-margin:0px;-webkit-margin:0px;display:block;padding: 0px;\"";
	            headIndex = pseudoHtmlText.indexOf(BODY_TAG_TO_ADD);
	            if (headIndex != -1) 
	            {
	                String resultHtml = pseudoHtmlText.substring(0, headIndex + BODY_TAG_TO_ADD.length());
	                resultHtml += jsInjectedString;
	                resultHtml += pseudoHtmlText.substring(headIndex + BODY_TAG_TO_ADD.length());
	                pseudoHtmlText = resultHtml;
	            }
	
	            headIndex = pseudoHtmlText.indexOf("</head>");
	            if (headIndex != -1) 
	            {
	                String resultHtml = pseudoHtmlText.substring(0, headIndex);
	                // The assets include fragment goes before </head>, ahead of the inline script
	                // added below, so the script can use what the include defines.
	                resultHtml += jsIncludeString;
	                resultHtml += pseudoHtmlText.substring(headIndex);
	                pseudoHtmlText = resultHtml;
	            }
	
	            // Only a bare "<head>" tag matches; 6 is its length, so the empty style block
	            // lands right after it.
	            headIndex = pseudoHtmlText.indexOf("<head>");
	            if (headIndex != -1) {
	                String resultHtml = pseudoHtmlText.substring(0, headIndex + 6);
	                resultHtml += "<style type=\"text/css\"> </style>";
	                resultHtml += pseudoHtmlText.substring(headIndex + 6);
	                pseudoHtmlText = resultHtml;
	            }
	
	            // The inline script holds back the report until both body onload has fired and
	            // every image has loaded, failed or hit its 10-second timeout. Each image's src is
	            // cleared and set again so the load handlers are attached first. With no images
	            // the image flag is true at once. The script then calls pageRendered on the bridge
	            // with app.getData(columnWidth).
	            headIndex = pseudoHtmlText.indexOf("</head>");
	            if (headIndex != -1) {
	                String resultHtml = pseudoHtmlText.substring(0, headIndex);
	                String toBeInjected = "<script>\n var nScreenWidth="                            
	                            + (screenWidth/ density)+ ";\n var nScreenHeight="
	                            + (screenHeight / density)+ ";\n var nPageMargin =" + 40
	                            + ";\n var bOnBodyLoadFired = false;\n var bAllImagesLoaded = false; \n $(function(){ \n "
	                            + "var checkImageLoaded = function() \n { \n var images = $('img'); \n var imageObjs = []; \n var totalImages = images.length; \n var currentImgCount = 0; \n var onLoadComplete = function(val) \n { \n "
	                            + "currentImgCount++; \n if(currentImgCount >= totalImages) \n { \n bAllImagesLoaded = true; \n communicateToNative(); \n} \n }\n if(totalImages <= 0) \n { \n bAllImagesLoaded = true; \n } \n "
	                            
	                            + "var links = $('link'); \n var linkObjs = []; \n for(var ix = 0; ix < links.length; ix++) \n " 
	                            + " { \n \n var strLinkRel = links[ix].getAttribute('rel'); \n strLinkType = links[ix].getAttribute('type'); \n if(strLinkRel == 'stylesheet' && strLinkType == 'text/css') \n { \n "
	                            + "linkObjs[ix] = {}; \n linkObjs[ix].errorHandler = function() \n { \n console.log(\"consoleError linkObj error: \"+this.getAttribute('href')); \n } \n "
	                            + "linkObjs[ix].successHandler = function() \n { \n //console.log(\"linkObj success: \"+this.getAttribute('href')); \n "
	                            + " } \n links[ix].onerror = linkObjs[ix].errorHandler; \n links[ix].onload = linkObjs[ix].successHandler; \n } \n } \n for(var i = 0; i < images.length; i++) \n { \n "
	                            
	                            + "imageObjs[ i] = {}; \n imageObjs[i].imgIndex = i; \n imageObjs[i].src = images[i].getAttribute('src'); \n images[i].setAttribute('src', \"\"); \n "
	                            + "images[i].setAttribute('imgindex', i); \n imageObjs[i].errorHandler = function() \n { \n console.log(\"consoleError imageObj error: \"+this.getAttribute('src')); \n "
	                            + "var iIndex = parseInt(this.getAttribute(\"imgindex\")); \n this.setAttribute('originalWidth', this.width); \n this.setAttribute('originalHeight', this.height); \n "
	                            + "clearTimeout(imageObjs[iIndex].tmOut); \n onLoadComplete(); \n } \n " + " imageObjs[i].successHandler = function() \n { \n //console.log(\"imageObj success: \"+this.getAttribute('src')); \n "
	                            + "var iIndex = parseInt(this.getAttribute(\"imgindex\")); \n this.setAttribute('originalWidth', this.width); \n this.setAttribute('originalHeight', this.height); \n "
	                            + "clearTimeout(imageObjs[iIndex].tmOut); \n onLoadComplete(); \n}\n imageObjs[i].tmOut = setTimeout(function() \n { \n onLoadComplete(); \n }, 10000); \n images[i].onload = imageObjs[i].successHandler; \n images[i].onerror = imageObjs[i].errorHandler; \n "
	                            + "images[i].setAttribute('src',imageObjs[i].src); \n } \n } \n checkImageLoaded(); \n }) \n function onBodyLoad() \n{ \n \n "
	                            + "bOnBodyLoadFired = true; \n communicateToNative(); \n } \n function \n communicateToNative() \n { \n if(bOnBodyLoadFired && bAllImagesLoaded)\n { \n " 
	                            + "console.log(\"bodyLoadFired and all images loaded \"); \n app.adjustImageScattering(nScreenWidth,nScreenHeight,nPageMargin); \n CommunicationInterface.pageRendered(app.getData("+ columnWidth+ ")); \n} \n}\n</script>";
	
	                resultHtml += toBeInjected;
	                resultHtml += pseudoHtmlText.substring(headIndex);
	                pseudoHtmlText = resultHtml;
	            }
	            // A self-closing empty title is replaced with a space, but only when it is not at
	            // the very start of the text.
	            int firstTitleIndex = pseudoHtmlText.indexOf("<title/>");
	            if (firstTitleIndex > 0) {
	                pseudoHtmlText = pseudoHtmlText.replace("<title/>", " ");
	            }
	
	            // wrap the body content in a fixed-size multi-column container
	            final String startText = "<div style=\"overflow:hidden; width:" + columnWidth + "px; height:" + heightHTML + "px; padding: 0px;\">" 
	                    + "<div id=\"mainContainerElement\" style=\"-webkit-column-width:" + calculatedColWidth + "px; -moz-column-width:" + calculatedColWidth
	                    + "px; column-width:" + calculatedColWidth + "px; -webkit-column-gap: " + Constants.Epub2Tags.COLUMN_GAP + "px; -moz-column-gap: " + Constants.Epub2Tags.COLUMN_GAP
	                    + "px; column-gap: " + Constants.Epub2Tags.COLUMN_GAP + "px; -webkit-column-rule: 0px solid #000;-moz-column-rule: 0px solid #000;column-rule: 0px solid #000; max-height:" + calculatedColHeight
	                    + "px ; min-height:" + calculatedColHeight + "px; margin:"
	                    + 40 + "px; padding: 0px;\">";
	            final String endText = "</div></div>";
	
	            String pageText = "<body([\\s\\S]*?)>([\\s\\S]*?)(</body>)";
	            // The non-greedy pattern wraps the content of the first body element in the two
	            // divs and keeps the body's attributes from $1. The outer div clips to one screen,
	            // columnWidth by heightHTML CSS pixels. The inner div flows the content into
	            // fixed-height columns, so the content is split into columns, each the size of one
	            // page.
	            String afterInsertion = pseudoHtmlText.replaceAll(pageText, "<body $1>" + startText + "$2" + endText + "</body>");

	            final String BUrl = baseUrl;
	            final String htmlText = afterInsertion;
	            final String nCharset = charset;
	            
	            context.runOnUiThread(new Runnable()
	    	    {
		            @Override
	                public void run() 
	                {
		            	Log.d("ETextBooks_EpubReader","loadDataWithBaseUrl: " + BUrl);
		            	// Loading is asynchronous; this method returns before the page is
		            	// rendered.
		            	pseudoView.loadDataWithBaseURL(BUrl, htmlText,  "text/html", nCharset != null ? nCharset : "UTF-8", null);
	                }
	            });
	    	}
    		
            // Advanced in both modes, so the next call attaches its JSON to the item just handled.
            currentPseudoPageIndex++;
        } 
        else 
        {	
        	
        	Log.d("ETextBooks_EpubReader","set spine and TOC refs");
            // The pseudo spine keeps the original spine's toc reference but has one reference per
            // page.
            String TOCref = actualSpine.getTocRef();
            pseudoSpine.setSpineReferences(referencesForEpub2new);
            pseudoSpine.setTocRef(TOCref);
            // The page-count check runs before isCompleted and the spine are set.
            checkPageDifferenceAndDeleteAnnotations(pseudoSpine);
            isCompleted = true;
            updateEPub2SpineComplete();
        }
    	
    }
    
    /**
     * Compares the new page count with a count stored under this unit's key. When they differ, the
     * unit's highlights and bookmarks are deleted and isPageCountExceeded is raised. For example,
     * a stored 120 against a new 118 triggers the deletion.
     */
    private static void checkPageDifferenceAndDeleteAnnotations(Spine newSpine) {
		SharedPreferences pageNumberPrefs = context.getSharedPreferences("PageNumberPrefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pageNumberPrefs.edit();

		// -2 is the default meaning nothing is stored for this key, in which case nothing is
		// compared or removed.
		int oldPageNumber = pageNumberPrefs.getInt(pageIndexingFileName, -2);

		if (oldPageNumber != -2) {
			int newPageNumber = newSpine.getReferences().size();
			if (oldPageNumber != newPageNumber) {
				Log.w("ETextBooks_EpubReader", "!!! page count changed, old: "
						+ oldPageNumber + ", new: " + newPageNumber);
				deleteAnnotationsForCurrentUnit();
				deleteBookmarkForCurrentUnit();
				isPageCountExceeded = true;
			}

			// The stored count is removed whether or not it matched, so each stored value is
			// compared only once.
			editor.remove(pageIndexingFileName);
			editor.commit();
		}
	}
    
    /**
     * Removes the highlights of the current unit of the current book, both ids taken from the
     * application object.
     */
    private static void deleteAnnotationsForCurrentUnit() {
        int bookId = ETextBooksApplication.getInstance().getCurrentBookId();
        int curentUnitId = ETextBooksApplication.getInstance().getCurrentUnitId();
        LibraryManager.get().removeHighlightObjectByUnitIdAndBookId(curentUnitId, bookId);
    }
    
    /**
     * Removes the bookmarks of the current unit of the current book, using the same ids as the
     * highlight removal.
     */
    private static void deleteBookmarkForCurrentUnit() {
        int bookId = ETextBooksApplication.getInstance().getCurrentBookId();
        int curentUnitId = ETextBooksApplication.getInstance().getCurrentUnitId();
        LibraryManager.get().removeBookmarkByUnitIdAndBookId(curentUnitId, bookId);
    }
    
    /**
     * Appends the chunk plus the separator that updateEpub2Spine splits on. The writer must have
     * been opened by updateEpub2Spine first.
     */
    private static void writeJsonDataToIndexingFile(String jsonData)
    {
    	try 
    	{
			writer.append(jsonData + "~hmhepub2~");
		} 
    	catch (IOException e) 
    	{
			e.printStackTrace();
		}
    }

    /**
     * Reads a zip entry of the static book as a string; returns null when the entry is missing or
     * reading fails.
     */
    protected static String readHtmlText(String href) 
    {
        String htmlTextOfPage = null;
        InputStream is = null;
        try 
        {
            is = book.getStream(href);
            if (is != null)
            {
                htmlTextOfPage = IOUtil.readStream(is);
            }
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        } 
        finally 
        {
            if (is != null) 
            {
                try 
                {
                    is.close();
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            }
        }
        return htmlTextOfPage;
    }
    
    /**
     * The value may be quoted or not. Example: charset="UTF-8" and charset=UTF-8 both yield UTF-8.
     */
    protected static String parseCharset(String text) 
    {
        String res = null;
        int startIndex = text.indexOf("charset=");
        if (startIndex == -1) 
        {
            res = null;
        } 

        else 
        {
            int beginIndex = startIndex + 8;
            if (beginIndex < text.length() && text.charAt(beginIndex) == '"')
                beginIndex++;
            int endIndex = beginIndex;
            // The name ends at the first character that is not a letter, digit or one of -_.:+.
            // For example, charset=ISO-8859-1" /> yields ISO-8859-1, while charset=" followed by a
            // space yields null.
            while (endIndex < text.length() && (Character.isLetterOrDigit(text.charAt(endIndex)) || "-_.:+".indexOf(text.charAt(endIndex)) != -1))
                endIndex++;
            res = endIndex > beginIndex ? text.substring(beginIndex, endIndex) : null;
        }
        return res;
    }
    
    /**
     * Works out the page size and sets up the off-screen WebView, then loads the script include
     * once. Sizes are set on the calling thread right away, while view setup is posted to the UI
     * thread and runs later.
     */
    public static void createPseudoWebView() 
    {
    	screenWidth = DeviceUtil.getDeviceWidthInPixels();
    	screenHeight = DeviceUtil.getDeviceHeightInPixels();
    	

    	density = DeviceUtil.getDeviceDensity();

    	int navBarHeight = 0;
    	if (DeviceUtil.isNavigationBarPresent()) 
    	{
    		navBarHeight = DeviceUtil.navigationBarHeight();
    	}

    	int upperBarHeight = DeviceUtil.upperBarHeight();
    	screenHeight = screenHeight - upperBarHeight;

    	// In Landscape mode screenheight will be less than screenWidth
    	if (screenHeight < screenWidth) 
    	{
    		// Landscape values are turned into portrait ones with the bars moved across. For
    		// example, 1920 by 1080 with a 60px upper bar and 120px navigation bar becomes a
    		// height of 1020 before the check. It then becomes 1740 high and 1200 wide.
    		int tempHeight = screenHeight;
    		screenHeight = screenWidth - (upperBarHeight + navBarHeight);
    		screenWidth = upperBarHeight + navBarHeight + tempHeight;
    	}

    	// Dividing by density gives CSS pixels; 1080 physical pixels at density 2.625 give a
    	// column width of 411.
    	columnWidth = (int) (screenWidth / density);
    	heightHTML = (int) (screenHeight / density);

    	context.runOnUiThread(new Runnable()
    	{
    		@Override
    		public void run()
    		{
    			 // The layout size is in physical pixels so the view matches the screen area that
    			 // was measured.
    			 RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
    			 pseudoView.setLayoutParams(params);

    			 pseudoView.setLayerType(View.LAYER_TYPE_SOFTWARE, null );

    			 pseudoView.setMinimumHeight(screenHeight);
    			 pseudoView.setMinimumWidth(screenWidth);
    			 
    			 // Page-load callbacks for the off-screen view go to Epub2ReaderCallbackClient
    			 // with the current book.
    			 pseudoView.setWebViewClient(new Epub2ReaderCallbackClient(book));

    			 pseudoView.setWebChromeClient(new WebChromeClient() 
    			 {
    				 @Override
    				 public boolean onConsoleMessage(ConsoleMessage cm) 
    				 {

    					 // The injected script starts its failure messages with this marker. Such
    					 // messages are logged as errors with the marker's length cut from the
    					 // front, and everything else is logged at debug level.
    					 String strError = "consoleError";
    					 String msg = cm.message();
    					 if (cm.message().contains(strError)) 
    					 {
    						 msg = msg.substring(strError.length());
    						 Log.e("ETextBooks_EpubReader", msg);
    					 } 
    					 else 
    					 {
    						 Log.d("ETextBooks_EpubReader", msg);
    					 }
    					 return super.onConsoleMessage(cm);
    				 }
    			 });

    			 // The bridge name must match the CommunicationInterface object the injected
    			 // script calls when a page has rendered.
    			 pseudoView.addJavascriptInterface(new JSInterface(), "CommunicationInterface");
    			 WebSettings s = pseudoView.getSettings();
    			 s.setJavaScriptEnabled(true);
    			 s.setJavaScriptCanOpenWindowsAutomatically(true);
    			 s.setPluginState(WebSettings.PluginState.ON);
    			 
    			 s.setLoadWithOverviewMode(true);
    			 s.setBuiltInZoomControls(false);
    			 s.setSupportZoom(true);
    			 
    			 s.setDisplayZoomControls(false);
    			 s.setMinimumFontSize(1);

    			 s.setLoadsImagesAutomatically(true);
    		}
    	});

    	// Read only once per process; a failed read stores an empty string, so the include is not
    	// retried.
    	if (jsIncludeString == null) 
    	{
    		try 
    		{
    			jsIncludeString = IOUtil.readStream(ETextBooksApplication
    					.getInstance().getAssets()
    					.open("js/ePub2JSInclude.html"));
    		} 
    		catch (Exception e) 
    		{
    			jsIncludeString = "";
    		}
    	}
	}
    
    /**
     * Returns 0 when the version attribute is missing or not a number. For example, "2.0" gives
     * 2.0, while "3.0.1" fails to parse and gives 0.
     */
    private static float parseEpubVersion(Document opfDocument) 
    {
        String ver = opfDocument.getDocumentElement().getAttribute("version");
        float version = 0;
        if (Extensions.isNotEmpty(ver)) 
        {
            try 
            {
                version = Float.parseFloat(ver);
            }
            catch (NumberFormatException ex) 
            {
                ex.printStackTrace();
            }
        }
        return version;
    }
    
    /**
     * Builds the spine from the OPF. Depending on the context, it then either hands the spine to
     * pagination or sets it on the book directly.
     */
    private static void traverseSpine(Document opfDocument, Resources resources) 
    {
        Spine res = new Spine();
        Element rootElement = opfDocument.getDocumentElement();
        String xmlns = rootElement.getNamespaceURI();
        
        // Without a spine element, an empty spine is set directly and pagination never runs, even
        // in a ReadingActivity.
        Element spineElement = DOMUtil.getFirstElementByTagNameNS(rootElement, xmlns, "spine");
        if (spineElement == null) {
            book.setSpine(res);
            return;
        }
        
        String tocId = spineElement.getAttribute("toc");
        // The toc attribute is a manifest id; it is kept as the matching item's href, and an
        // unknown id leaves the toc reference unset.
        if (!StringUtil.isEmpty(tocId) && (resources.get(tocId) != null)) {
            res.setTocRef(resources.get(tocId).getHref());
        }
        
        // itemref elements are collected from the whole document, not only from inside the spine
        // element.
        NodeList itemRefNodes = opfDocument.getElementsByTagNameNS(xmlns, "itemref");
        List<SpineReference> spineReferences = new ArrayList<SpineReference>(itemRefNodes.getLength());
        for (int i = 0; i < itemRefNodes.getLength(); i++) 
        {
            Element itemRefElement = (Element) itemRefNodes.item(i);
            String itemref = DOMUtil.getAttribute(itemRefElement, xmlns, "idref");
            if (StringUtil.isBlank(itemref)) {
                continue;
            }
            Resource resource = resources.get(itemref);
            if (resource == null) {
                continue;
            }
            SpineReference spineRef = new SpineReference(resource);
            // Only an explicit linear="no", in any letter case, marks a reference as non-linear;
            // any other value keeps the default.
            if ("no".equalsIgnoreCase(DOMUtil.getAttribute(itemRefElement, xmlns, "linear"))) {
                spineRef.setLinear(false);
            }
            spineReferences.add(spineRef);
        }
        res.setSpineReferences(spineReferences);
        
        // Only a ReadingActivity context triggers pagination; other contexts get the parsed spine
        // as it is.
        if(context instanceof ReadingActivity)
        {
        	updateEpub2Spine(res);
        }
        else
        {
        	 book.setSpine(res);
        }
       
    }
    
    /**
     * Returns null when an IOException or ParseBookException escapes. Other parse failures are
     * printed and the book is still returned. isPageCountExceeded is reset here and may be raised
     * again by pagination.
     */
    public static EpubBook readZipNew(String filePath)
    {
    	isPageCountExceeded = false;
    	book = new EpubBook();
        book.setZipPath(filePath);
   
        try 
        {
          book.setEncryption(parseEncryption(book)); 
          String opfPath = findOpfPathFromSteam(book);
          // An OPF path with no separator that is not found at the zip root is retried under OPS.
          // For example, "content.opf" becomes "OPS/content.opf".
          if (!opfPath.contains(File.separator)) 
          {
             InputStream is = book.getStream(opfPath);
              if (is == null)
               {
                       opfPath = "OPS" + File.separator + opfPath;
            	}
             else 
             {
                   is.close();
             }
          }
          String contentRoot;
          // "OEBPS/content.opf" gives the content root "OEBPS/"; an OPF at the zip root gives "",
          // so hrefs are then used as zip paths unchanged.
          String opfDir = getAbsoluteOpfDir(opfPath);
          if (Extensions.isEmpty(opfDir)) 
          {
              contentRoot = "";
          } else 
          {
              contentRoot = String.format("%s%s", opfDir, File.separator);
          }
          book.setContentRoot(contentRoot);
               
          // This sets resources, metadata, spine and version; every step below reads the resources
          // or the spine it produces.
          parseOpfDocument(book, opfPath);
          
          Resources resources = book.getResources();
          // Keys are manifest ids of SMIL items, so each lookup in the loop below finds the SMIL
          // resource whose href gives its full path.
          Map<String, Smil> mediaOverlaysMap = parseMediaOverlaysMap(book, contentRoot);
          book.setMediaOverlaysMap(mediaOverlaysMap);
          
          for (String key : mediaOverlaysMap.keySet()) 
          {
              Smil smil = mediaOverlaysMap.get(key);
              Resource smilRes = resources.get(key);
              smil.setSmilPath(book.getContentRoot() + smilRes.getHref());
          }
          
          // Runs after the spine is set and before the table of contents is read.
          processPrintedBageNumbers(book);
          // A manifest item whose properties are exactly "nav" is read as an HTML navigation
          // document. Its page list reorders the spine before its table of contents is read.
          Resource htmlTocResource = getHtmlTocResource(book.getResources());
          if (htmlTocResource != null) 
          {
              String tocHref = htmlTocResource.getHref();
              String path = contentRoot + tocHref;
              InputStream is = book.getStream(path);
              if (is != null) 
              {
                  try 
                  {
                      Document document = DOMUtil.getFromStream(is);
                      // When this page list is empty, reArrangeSpine leaves a spine with no
                      // references.
                      ArrayList<String> tocPages = TOCReader.getPageList(document);  
                      reArrangeSpine(tocPages, book);
                      NCXResource toc = TOCReader.readHtmlToc(document);
                      book.setNCXResource(toc);
                  } 
                  catch (Exception e) 
                  {
                      e.printStackTrace();
                  } 
                  finally 
                  {
                      is.close();
                  }
                  
              }
          }
          else 
          {

                   // Without a nav item, the NCX referenced by the spine's toc attribute is used,
                   // and an empty NCXResource stands in when there is none.
                   String tocRef = book.getSpine().getTocRef();
                   if (!StringUtil.isEmpty(tocRef)) 
                   {
                       String path = contentRoot + tocRef;
                       InputStream is = book.getStream(path);
                       if (is != null) {
                           try 
                           {
                               Document document = DOMUtil.getFromStream(is);
                               NCXResource toc = TOCReader.read(document);
                               book.setNCXResource(toc);
                           } 
                           catch (Exception e) 
                           {
                               e.printStackTrace(); 
                           } 
                           finally 
                           {
                               is.close();
                           }
                       }
                   }
                   else 
                   {
                       book.setNCXResource(new NCXResource());
                   }

          }
          
          // Both lookups run for every book and try each known file format in turn.
          createGlossary(book);
          createFootnotes(book);
     
        }
        catch (IOException e1) 
        {
             Log.e("ETextBooks_EpubReader", e1.getMessage());
             // Failures are only logged, and callers see null in place of a book.
             return null;
        }
        catch (ParseBookException e2) 
        {
             Log.e("ETextBooks_EpubReader", e2.getMessage());
     	    return null;
        }
    
      return book;
    }
    
    /**
     * Builds a spine in the order of the hrefs listed in the TOC page list. For each listed href,
     * every spine reference with the same href is appended, and references not listed are dropped.
     * With TOC [b, a] and spine [a, b, c], the result is [b, a].
     */
    private static void reArrangeSpine(ArrayList<String> listOfPageHrefInToc, EpubBook book) 
    {
    	Spine pageListSpine = new Spine();
		Spine actualSpine = new Spine();
		actualSpine = book.getSpine();
		pageListSpine.setTocRef(actualSpine.getTocRef());
	    List<SpineReference> spineListRef = actualSpine.getReferences();
	    int spineLen = spineListRef.size();
	    int tocLen = listOfPageHrefInToc.size();
	    List<SpineReference> spineRef = new ArrayList<SpineReference>(
	                listOfPageHrefInToc.size());
	    for (int i = 0; i < tocLen; i++) 
	    {
	        String key = listOfPageHrefInToc.get(i);
	        for (int j = 0; j < spineLen; j++) 
	        {
	        	SpineReference spineReference = spineListRef.get(j);
	            String value = spineReference.getResource().getHref();
	            if (key.equals(value)) 
	            {
	                spineRef.add(spineReference);
	            }
	        }
	    }
	    pageListSpine.setSpineReferences(spineRef);
	    book.setSpine(pageListSpine);
	 }
    
    /**
     * For each manifest item whose href ends in html, stores the title of its first span marked as
     * a pagebreak as the item's printed page reference.
     */
    private static void processPrintedBageNumbers(EpubBook book) 
    {
        Resources resources = book.getResources();
        Set<String> keySet = resources.keySet();
        for (String key : keySet) {
            Resource res = resources.get(key);
            if (isHtmlResource(res)) 
            {
                String resPath;
                // Every "../" in the href is removed and the rest is read from the zip root; other
                // hrefs are resolved against the content root.
                if (res.getHref().indexOf("../") == 0) 
                {
                    resPath = res.getHref().replace("../", "");
                } 
                else 
                {
                    resPath = book.getContentRoot() + res.getHref();
                }
                String html = readHtmlText(book, resPath);
                
                try 
                {
                    // The page is parsed as XML, so a page that is not well-formed only prints the
                    // parse error and is skipped.
                    Document document = DOMUtil.getFromStream(new ByteArrayInputStream(html.getBytes()));
                    NodeList spans = document.getDocumentElement().getElementsByTagName("span");
                    for (int i = 0; i < spans.getLength(); i++) 
                    {
                        Element spanEl = (Element) spans.item(i);
                        String type = spanEl.getAttribute("epub:type");
                        if ("pagebreak".equalsIgnoreCase(type)) 
                        {
                            // Only the first pagebreak span of each page is kept.
                            res.setPrintedPageHref(spanEl.getAttribute("title"));
                            break;
                        }
                    }
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                } 
                catch (ParserConfigurationException e) 
                {
                    e.printStackTrace();
                } 
                catch (SAXException e) 
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Same as the other readHtmlText but reads from the given book rather than the static one;
     * returns null when the entry is missing or unreadable.
     */
    private static String readHtmlText(EpubBook book, String href) 
    {
        String res = null;
        InputStream is = null;
        try 
        {
            is = book.getStream(href);
            if (is != null) 
            {
                res = IOUtil.readStream(is);
            }
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        } 
        finally 
        {
            if (is != null) 
            {
                try 
                {
                    is.close();
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }
    
    /**
     * Matches hrefs ending in "html", which covers both .html and .xhtml; the check is
     * case-sensitive.
     */
    private static boolean isHtmlResource(Resource resource) 
    {
        return (resource.getHref() != null) && (resource.getHref().endsWith("html"));
    }
    
    /**
     * Formats are tried in enum order, and the first one whose file exists supplies the glossary.
     */
    private static void createGlossary(EpubBook book) throws IOException 
    {
        GlossaryFormat[] values = GlossaryFormat.values();
        for (GlossaryFormat glossaryFormat : values) 
        {
            if (parseGlossary(book, glossaryFormat)) 
            {
                break;
            }
        }
    }

    /**
     * Returns true only when the file for this format exists in the content root's data/glossary
     * folder and has been read; a format without a case leaves the stream null and returns false.
     */
    private static boolean parseGlossary(EpubBook book, GlossaryFormat glosaryFormat) throws IOException 
    {
        boolean result = true;
        InputStream is = null;
        try 
        {
            switch (glosaryFormat) 
            {
            case XHTML:
                is = book.getStream(String.format("%s%s", book.getContentRoot(), "data/glossary/pageglossary.xhtml"));
                break;
            case JSON:
                is = book.getStream(String.format("%s%s", book.getContentRoot(), "data/glossary/glossary.json"));
                break;
            case XML:
                is = book.getStream(String.format("%s%s", book.getContentRoot(), "data/glossary/glossary.xml"));
                break;
            default:
                break;
            }
            // A missing file is not an error; the next format is tried instead.
            if (is == null) 
            {
                result = false;
            } 
            else 
            {
                book.setGlossary(GlossaryReader.readGlossary(is, glosaryFormat));
            }
        } 
        finally 
        {
            if (is != null) 
            {
                is.close();
            }
        }
        return result;
    }

    /**
     * Formats are tried in enum order; the first call that finds a file ends the search.
     */
    private static void createFootnotes(EpubBook book) throws IOException 
    {
        FootnoteFormat[] values = FootnoteFormat.values();
        for (FootnoteFormat footnoteFormat : values) 
        {
            if (parseFootnotes(book, footnoteFormat)) {
                break;
            }
        }
    }

    /**
     * For the XHTML format, an absent XHTML file falls through to the XML file, so that call
     * returns true if either file exists. Any other format returns false.
     */
    private static boolean parseFootnotes(EpubBook book, FootnoteFormat footnoteFormat) throws IOException 
    {
        boolean result = true;
        InputStream is = null;
        try 
        {
            switch (footnoteFormat) 
            {
            case XHTML:
                is = book.getStream(String.format("%s%s", book.getContentRoot(), "data/footnote/pagefootnote.xhtml"));
                // Only a present XHTML file leaves the switch here.
                if (is != null) 
                {
                    book.setFootnotesAsXhtml(FootnoteReader.readFootnoteAsXhtml(is));
                    break;
                }
                // no XHTML footnotes: fall through to the XML file
            case XML:
                is = book.getStream(String.format("%s%s", book.getContentRoot(), "data/footnote/footnote.xml"));
                if (is == null) {
                    result = false;
                } else {
                    book.setFootnotesAsXml(FootnoteReader.readFootnoteAsXml(is));
                }
                break;
            default:
                result = false;
                break;
            }
        } 
        finally 
        {
            if (is != null) {
                is.close();
            }
        }
        return result;
    }
    
    /**
     * Throws ParseBookException when the OPF entry is missing or not parseable. The manifest must
     * be read first, because metadata and spine look up items by id in the resources.
     */
    private static void parseOpfDocument(EpubBook book, String opfPath) throws IOException, ParseBookException 
    {
        InputStream is = book.getStream(opfPath);
        if (is == null) 
        {
           throw new ParseBookException("Can`t get opf document stream");
        }
        
        try 
        {
            Document document = DOMUtil.getFromStream(is);
            Resources resources = parseManifest(document);
            book.setResources(resources);
            book.setMetaData(MetaDataReader.readMetadata(document, resources));
            traverseSpine(document, resources);
            // Blocks this thread until getSpine returns non-null. On the pagination path, that
            // happens only in updateEPub2SpineComplete.
            while(book.getSpine() == null)
            {
            	Log.d("ETextBooks_EpubReader", "spine build in progress");
            }
            // Version and info are filled only after the spine exists.
            book.setEpubVersion(parseEpubVersion(document));
            book.fillInfo();
        } 
        catch (ParserConfigurationException e) 
        {
            throw new ParseBookException(e);
        } 
        catch (SAXException e) 
        {
            throw new ParseBookException(e);
        } 
        finally 
        {
            is.close();
        }
    }
    
    /**
     * Returns the first item, in the key set's iteration order, whose properties are exactly
     * "nav"; a value with other properties beside nav does not match.
     */
    private static Resource getHtmlTocResource(Resources resources) 
    {
        Set<String> keySet = resources.keySet();
        for (String key : keySet) {
            Resource res = resources.get(key);
            String properties = res.getProperties();
            if (properties != null) {
                if ("nav".equals(properties)) {
                    return res;
                }
            }
        }
        return null;
    }
    
    /**
     * Maps SMIL manifest ids to parsed Smil objects. Items whose media-overlay id is not in the
     * manifest are skipped, and so are SMIL files missing from the zip.
     */
    private static Map<String, Smil> parseMediaOverlaysMap(EpubBook book, String contentRoot) throws IOException 
	{
        Map<String, Smil> res = null;
        Resources resources = book.getResources();
        res = new HashMap<String, Smil>();
        SmilParser parser = new SmilParser();
        Set<String> keySet = resources.keySet();
        for (String key : keySet) 
        {
            Resource resource = resources.get(key);
            String mediaOverlayId = resource.getMediaOverlayId();
            
            if (!StringUtil.isEmpty(mediaOverlayId)) 
            {
                Resource smilResource = resources.get(mediaOverlayId);
                if (smilResource == null) 
                {
                    continue;
                }
                InputStream is = book.getStream(contentRoot + smilResource.getHref());
                if (is != null) 
                {
	                try 
	                {
	                    Smil smil = parser.parseSmil(is);
	                    // When several items share one overlay id, the same file is parsed again
	                    // and the map keeps the last result.
	                    res.put(mediaOverlayId, smil);
	                } 
	                finally 
	                {
	                    is.close();
	                }
                }
            }
        }
        
        return res;
    }
	
	/**
	 * Everything before the last separator: "OEBPS/text/content.opf" gives "OEBPS/text", and a
	 * path without a separator gives "".
	 */
	public static String getAbsoluteOpfDir(String opfPath) 
	{
	    String res = "";
	    if (opfPath.contains(File.separator)) {
	        res = opfPath.substring(0, opfPath.lastIndexOf(File.separator));
	    }
	
	    return res;
	}
    
    /**
     * Must be called before pagination; createPseudoWebView and updateEPub2SpineComplete use this
     * view.
     */
    public static void setWebView(WebView v) 
    {
        pseudoView = v;
    }

    /**
     * The type of this activity decides in traverseSpine whether the spine is paginated, and it is
     * also used to reach the UI thread and SharedPreferences.
     */
    public static void setContext(Activity ctx) 
    {
        context = ctx;
    }
    
    /**
     * Clears the context. A writer still open here means the index file was not finished, so the
     * file is deleted and the next session renders the unit again.
     */
    public static void onStop()
    {
    	System.out.println("inOnStop of Epub2reader");
    	context = null;
    	
    	if(writer != null)
    	{
    		System.out.println("deleted");
    		pageIndexingFile.delete();
    	}
    }
}
