package com.solrirel.etextbooks2.model.epub3;

public final class Constants {
	
	/**
	 * Splits a resource href from its fragment, e.g. "ch1.xhtml#sec2" gives "ch1.xhtml" and
	 * "sec2".
	 */
	public static final char FRAGMENT_SEPARATOR_CHAR = '#';
    public static final String TRANSITION_TAG = "transition";
    public static final String PAGE_NUMBERS_TAG = "page_numbers";    
    public static final String EPUBLIB_GENERATOR_NAME = "EPUBLib version 3.0";
    public static final String CHARACTER_ENCODING = "UTF-8";
    public static final String DOCTYPE_XHTML = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">";
    public static final String NAMESPACE_XHTML = "http://www.w3.org/1999/xhtml";
    public static final String DEFAULT_TOC_ID = "toc";

    /**
     * Names passed between native code and page script. The "app." ones are members of the page's
     * app object, and the rest are bare names.
     */
    public final static class JavascriptTags {
    public static final String CREATE_HIGHLIGHT_USING_CFI = "app.createHighlightUsingCFI";
    public static final String REMOVE_HIGHLIGHT = "app.removeHighlight";
    public static final String SEARCH = "searchEnd";
    public static final String SAVE_NOTE = "app.setNote";
    public static final String SAVE_NOTE_AT_POSITION = "app.setNoteAtPosition";
    public static final String UNSET_NOTE = "app.unsetNote";
    public static final String PLOT_ALL_ANNOTATIONS = "app.plotAllAnnotations";
    public static final String CLICK_ON_NOTE = "noteAction";
    public static final String GET_ANNOTATION_TOP_VALUE = "app.getAnnotationTopValue";
    public static final String SAVE_HIGHLIGHT = "app.saveHighlight";
    public static final String PLAY_AUDIO_EMBEDDED_HTML = "playEmbeddedHTMLAudioLink";
    public static final String FOOTNOTE_LINK = "footnoteLink";
    public static final String CLICK_ON_HIGHLIGHT = "clickOnHighlight";
    public static final String ANNOTATIONS_PLOTTED = "annotationsPlotted";
    public static final String OPEN_VIDEO = "openVideo";
    public static final String REMOVE_CFI_HIGHLIGHT = "app.removeCfiHighlight";
    public static final String HIGHLIGHT_RESULT = "app.highlightResult";
    public static final String UPDATE_HIGHLIGHT_USING_CFI = "app.updateCFIHighlightColor";
    public static final String SELECTION_COORDS = "app.getSelectionCoords";
    public static final String CSS_APPLIED = "cssApplied";
    public static final String CHECK_CSS_APPLIED = "app.checkCssApplied";
    public static final String REMOVE_CURRENT_SELECTION = "app.removeCurrentSelection";
    public static final String PLAY_AUDIO_HOTSPOT = "playAudioHotSpot";
    public static final String ANNOTATION_TOP_VALUE_CALCULATED = "annotationTopValueCalculated";
    public static final String STOP_ALL_MEDIA = "app.stopAllMedia";
    public static final String SET_HIGHLIGHT_COLOR = "app.setHighlightColor";
    public static final String GLOSSARY_LINK = "glossaryLink";
    public static final String SAVE_HIGHLIGHT_AT_POSITION = "app.saveHighlightAtPosition";
    public static final String TAP_ON_SCREEN = "tapOnScreen";
    public static final String FINISH_INIT = "finishInit";
    public static final String OPEN_ANCHOR_LINK = "clickAnchorLink";

    /**
     * Several entries repeat other constants' literals: "noteAction" is CLICK_ON_NOTE,
     * "finishInit" is FINISH_INIT, "searchEnd" is SEARCH, "openVideo" is OPEN_VIDEO and
     * "clickOnHighlight" is CLICK_ON_HIGHLIGHT. Renaming one of them means changing this array
     * too.
     */
    public static final String[] REDIRECT_TAGS = {
        "selectionCoords",
        "saveHighlight",
        "noteAction",	
        "saveNote",
        "clickOnHighlight",
        "finishInit",
        "searchEnd",
        "openVideo"
    };

    /**
     * These three repeat entries of REDIRECT_TAGS, so the two must stay equal.
     */
    public final static String SELECTION_COORDS_REDIRECT = "selectionCoords";
    public final static String SAVE_HIGHLIGHT_REDIRECT = "saveHighlight";
    public final static String SAVE_NOTE_REDIRECT = "saveNote";
    
}
    
    /**
     * Element names of the NCX table of contents, matched with exact case.
     */
    public final static class NCXTags {
       public static final String ncx = "ncx";
       public static final String head = "head";
       public static final String text = "text";
       public static final String docTitle = "docTitle";
       public static final String meta = "meta";
       public static final String docAuthor = "docAuthor";
       public static final String navLabel = "navLabel";
       public static final String navMap = "navMap";
       public static final String navPoint = "navPoint";
       public static final String content = "content";
    }
    
    /**
     * NCX attribute names. clazz holds "class" because class is a Java keyword.
     */
    public final static class NCXAttributes {
       public static final String version = "version";
       public static final String name = "name";
       public static final String content = "content";
       public static final String src = "src";
       public static final String id = "id";
       public static final String playOrder ="playOrder";
       public static final String clazz ="class";
    }
    
    /**
     * Element and attribute names of the XHTML navigation table of contents.
     */
    public final static class TOCHtmlTags {
       public static final String hidden = "hidden";
       public static final String nav = "nav";
       public static final String ol = "ol";
       public static final String li = "li";
       public static final String a = "a";
       public static final String href = "href";
       public static final String id = "id";
    }
    
    public final static class GlossaryTags {
       public static final String word = "word";
    }
    
    public final static class GlossaryItemAttributes {
       public static final String title = "title";
       public static final String id = "id";
       public static final String extension = "extension";
       public static final String img = "img";
       public static final String audio = "audio";
       public static final String term = "term";
       /**
        * The stored attribute name is the short "def", not "definition".
        */
       public static final String definition = "def";
    }
    
    /**
     * Settings and markup fragments for the EPUB 2 rendering path.
     */
    public final static class Epub2Tags {
		
    	public static final int COLUMN_GAP = 80;
   		public static final String DUMMY_JSON = "dummyInitializer";

        public static final String LOG_TAG = "ETextBooks_EpubReader";
        
        /**
         * Fixed entry paths inside the EPUB zip. The container file sits at META-INF/container.xml
         * under the EPUB container format.
         */
        public static final String CONTAINER_PATH = "META-INF/container.xml";
        public static final String ENCRYPTION_PATH = "META-INF/encryption.xml";
        public static final String DEFAULT_OPF_PATH = "OEBPS/content.opf";
        
        /**
         * The three viewport pieces wrap width and height: part 1 + 768 + part 2 + 1024 + part 3
         * gives width=768, height=1024. The literal initialScaleValue stays unless it is replaced
         * later.
         */
        public static final String META_FOR_EPUB2_1 = "<meta name=\"viewport\" content=\"width=";
        public static final String META_FOR_EPUB2_2 = ", height=";
        public static final String META_FOR_EPUB2_3 = ", initial-scale=initialScaleValue\" />";
        /**
         * Script pieces are joined in order: SCRIPT_1 + screen width + SCRIPT_2 + screen height +
         * SCRIPT_3 + page margin + SCRIPT_4 + data + SCRIPT_5. The data gap sits inside
         * app.getData( ), so it must be a JavaScript argument expression.
         */
        public static final String COMMUNICATION_INTERFACE_SCRIPT_1="<script>\n var nScreenWidth=";
        public static final String COMMUNICATION_INTERFACE_SCRIPT_2= ";\n var nScreenHeight=";
        public static final String COMMUNICATION_INTERFACE_SCRIPT_3= ";\n var nPageMargin =";
        /**
         * The page is reported only after both body onload and all images have finished. An image
         * that errors or waits 10000 ms still counts as done, and a page with no images counts as
         * loaded at once. Each src is cleared and set again after its handlers are attached, so
         * the load or error event comes after the handlers exist. The script needs $ from jQuery
         * on the page.
         */
        public static final String COMMUNICATION_INTERFACE_SCRIPT_4= ";\n var bOnBodyLoadFired = false;\n var bAllImagesLoaded = false; \n $(function(){ \n var checkImageLoaded = function() \n { \n var images = $('img'); \n var imageObjs = []; \n var totalImages = images.length; \n var currentImgCount = 0; \n var onLoadComplete = function(val) \n { \n currentImgCount++; \n if(currentImgCount >= totalImages) \n { \n bAllImagesLoaded = true; \n communicateToNative(); \n} \n }\n if(totalImages <= 0) \n { \n bAllImagesLoaded = true; \n } \n var links = $('link'); \n var linkObjs = []; \n for(var ix = 0; ix < links.length; ix++) \n  { \n \n var strLinkRel = links[ix].getAttribute('rel'); \n strLinkType = links[ix].getAttribute('type'); \n if(strLinkRel == 'stylesheet' && strLinkType == 'text/css') \n { \n linkObjs[ix] = {}; \n linkObjs[ix].errorHandler = function() \n { \n console.log(\"consoleError linkObj error: \"+this.getAttribute('href')); \n } \n linkObjs[ix].successHandler = function() \n { \n //console.log(\"linkObj success: \"+this.getAttribute('href')); \n  } \n links[ix].onerror = linkObjs[ix].errorHandler; \n links[ix].onload = linkObjs[ix].successHandler; \n } \n } \n for(var i = 0; i < images.length; i++) \n { \n imageObjs[ i] = {}; \n imageObjs[i].imgIndex = i; \n imageObjs[i].src = images[i].getAttribute('src'); \n images[i].setAttribute('src', \"\"); \n images[i].setAttribute('imgindex', i); \n imageObjs[i].errorHandler = function() \n { \n console.log(\"consoleError imageObj error: \"+this.getAttribute('src')); \n var iIndex = parseInt(this.getAttribute(\"imgindex\")); \n this.setAttribute('originalWidth', this.width); \n this.setAttribute('originalHeight', this.height); \n clearTimeout(imageObjs[iIndex].tmOut); \n onLoadComplete(); \n } \n  imageObjs[i].successHandler = function() \n { \n //console.log(\"imageObj success: \"+this.getAttribute('src')); \n var iIndex = parseInt(this.getAttribute(\"imgindex\")); \n this.setAttribute('originalWidth', this.width); \n this.setAttribute('originalHeight', this.height); \n clearTimeout(imageObjs[iIndex].tmOut); \n onLoadComplete(); \n}\n imageObjs[i].tmOut = setTimeout(function() \n { \n onLoadComplete(); \n }, 10000); \n images[i].onload = imageObjs[i].successHandler; \n images[i].onerror = imageObjs[i].errorHandler; \n images[i].setAttribute('src',imageObjs[i].src); \n } \n } \n checkImageLoaded(); \n }) \n function onBodyLoad() \n{ \n \n bOnBodyLoadFired = true; \n communicateToNative(); \n } \n function \n communicateToNative() \n { \n if(bOnBodyLoadFired && bAllImagesLoaded)\n { \n console.log(\"bodyLoadFired and all images loaded \"); \n app.adjustImageScattering(nScreenWidth,nScreenHeight,nPageMargin); \n CommunicationInterface.pageRendered(app.getData(";
        public static final String COMMUNICATION_INTERFACE_SCRIPT_5=")); \n} \n}\n</script>";
        /**
         * Goes right after BODY_TAG and wires the onBodyLoad function that the injected script
         * defines, so both must be present together.
         */
        public static final String jsInjectedStringOnBody=" onload=\"onBodyLoad()\" style=\"overflow:auto !important; position:relative; margin:0px; -moz-margin:0px;-webkit-margin:0px;display:block;padding: 0px;\"";
        public static final String IMAGE_SCALE_STYLE="<style type=\"text/css\"> </style>";
        /**
         * Lowercase literals, so a case-sensitive search misses tags such as <HEAD>.
         */
        public static final String HEAD_TAG ="</head>";
        public static final String BODY_TAG ="<body";
        public static final String BODY_CLOSE = "</body>";
        public static final String OPENHEAD = "<head>";
        public static final String PAGE_NUMBER_PREFS = "PageNumberPrefs";
        
        /**
         * Joined in order: 1 + left margin + 1a + right margin + 2 + width + 3 + height + 4 + page
         * margin + 5. The margins are bare numbers, because the script appends "px", e.g. 40
         * becomes "40px".
         */
        public static final String PAGE_MARGIN_SCRIPT_1 ="<script> var currentLeftMargin = ";
        public static final String PAGE_MARGIN_SCRIPT_1a =";\n var currentRightMargin = ";
        public static final String PAGE_MARGIN_SCRIPT_2 =";\n var nScreenWidth =";
        public static final String PAGE_MARGIN_SCRIPT_3 ="; \n var nScreenHeight=" ;
        public static final String PAGE_MARGIN_SCRIPT_4 =";\n var nPageMargin =";
        /**
         * Unlike the communication script, this one calls app.injectIntoIframe on body load and
         * sends no page data. It then sets the margins on the element with id
         * "mainContainerElement". If that element is missing, getElementById yields null and the
         * assignment throws.
         */
        public static final String PAGE_MARGIN_SCRIPT_5 =";\n var bOnBodyLoadFired = false;\n var bAllImagesLoaded = false; \n $(function(){ \n var checkImageLoaded = function() \n { \n var images = $('img'); \n var imageObjs = []; \n var totalImages = images.length; \n var currentImgCount = 0; \n var onLoadComplete = function(val) \n { \n currentImgCount++; \n if(currentImgCount >= totalImages) \n { \n bAllImagesLoaded = true; \n communicateToNative(); \n} \n }\n if(totalImages <= 0) \n { \n bAllImagesLoaded = true; \n } \n var links = $('link'); \n var linkObjs = []; \n for(var ix = 0; ix < links.length; ix++) \n { \n var strLinkRel = links[ix].getAttribute('rel'); \n strLinkType = links[ix].getAttribute('type'); \n if(strLinkRel == 'stylesheet' && strLinkType == 'text/css') \n { \n linkObjs[ix] = {}; \n linkObjs[ix].errorHandler = function() \n { \n console.log(\"consoleError linkObj error: \"+this.getAttribute('href')); \n } \n linkObjs[ix].successHandler = function() \n { \n //console.log(\"linkObj success: \"+this.getAttribute('href')); \n} \n links[ix].onerror = linkObjs[ix].errorHandler; \n links[ix].onload = linkObjs[ix].successHandler; \n } \n } \n for(var i = 0; i < images.length; i++) \n { \n imageObjs[ i] = {}; \n imageObjs[i].imgIndex = i; \n imageObjs[i].src = images[i].getAttribute('src'); \n images[i].setAttribute('src', \"\"); \n images[i].setAttribute('imgindex', i); \n imageObjs[i].errorHandler = function() \n { \n console.log(\"consoleError PM imageObj error: \"+this.getAttribute('src')); \n var iIndex = parseInt(this.getAttribute(\"imgindex\")); \n this.setAttribute('originalWidth', this.width); \n this.setAttribute('originalHeight', this.height); \n clearTimeout(imageObjs[iIndex].tmOut); \n onLoadComplete(); \n } \n  imageObjs[i].successHandler = function() \n { \n //console.log(\"imageObj success: \"+this.getAttribute('src')); \n var iIndex = parseInt(this.getAttribute(\"imgindex\")); \n this.setAttribute('originalWidth', this.width); \n this.setAttribute('originalHeight', this.height); \n clearTimeout(imageObjs[iIndex].tmOut); \n onLoadComplete(); \n}\n imageObjs[i].tmOut = setTimeout(function() \n { \n onLoadComplete(); \n }, 10000); \n images[i].onload = imageObjs[i].successHandler; \n images[i].onerror = imageObjs[i].errorHandler; \n images[i].setAttribute('src',imageObjs[i].src); \n } \n } \n checkImageLoaded(); \n }) \n function onBodyLoad() \n{  \n bOnBodyLoadFired = true; \n app.injectIntoIframe(); \n communicateToNative(); \n }  \n function communicateToNative() \n { \n if(bAllImagesLoaded && bOnBodyLoadFired) \n { \n console.log(\"bodyLoadFired and all images loaded \"); \n app.adjustImageScattering(nScreenWidth,nScreenHeight,nPageMargin); \n  \n var bodyElement = document.getElementById(\"mainContainerElement\"); \n bodyElement.style[\"margin-left\"] = currentLeftMargin +\"px\"; \n bodyElement.style[\"margin-right\"] = currentRightMargin +\"px\"; \n \n} \n} \n</script>";
        
        /**
         * A zero-size frame with id "inputFrame", positioned absolutely so it takes no layout
         * space.
         */
        public static final String iframeInjectedString="<iframe id= \"inputFrame\" width=\"0\" height=\"0\"style=\"position:absolute; border: 0px; right: 0px; top: 40px; background-color: white;\"></iframe>";
        public static final String SEPARATOR_FOR_PAGE_INDEXING_FILE = "~hmhepub2~";
        public static final String FILE_NAME_SUFFIX = "_epub2CustomPageIndexingFile";
        
        public static final String RELATIVE_FOOTNOTE_PATH = "data/footnote/footnote.xml";
        public static final String RELATIVE_XHTML_FOOTNOTE_PATH = "data/footnote/pagefootnote.xhtml";
        
        public static final String RELATIVE_XML_GLOSSARY_PATH = "data/glossary/glossary.xml";
        public static final String RELATIVE_XHTML_GLOSSARY_PATH = "data/glossary/pageglossary.xhtml";
        public static final String RELATIVE_JSON_GLOSSARY_PATH = "data/glossary/glossary.json";
        
        public static final String NAMESPACE_DUBLIN_CORE="http://purl.org/dc/elements/1.1/";   
        
        public final static float DEFAULT_VERSION = 0.0f;
    }
  
}
