/*
 * Turns a footnote document into a map from footnote key to footnote content, in one of two
 * layouts: XHTML divs whose paragraph markup is kept, or XML page and fn elements whose def text
 * is kept. Both readers build a DOM from the stream through DOMUtil, walk it, fill a fresh HashMap
 * and close the stream themselves. Parse and lookup failures are logged or printed rather than
 * thrown, so callers get a map back, possibly empty or holding only the entries read before the
 * failure.
 */
package com.solrirel.etextbooks2.model.epub3.readers;

import android.util.Log;

import com.solrirel.etextbooks2.util.DOMUtil;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class FootnoteReader
{
	private static final String LOG_TAG = FootnoteReader.class.getName();
	
    /**
     * Private so the class is used only through its static readers.
     */
    private FootnoteReader()
    {
    }

    /**
     * Keys each div by its id attribute and stores the serialized markup of its p children; since
     * put replaces, a div holding several p children keeps only the last one, e.g. a div with id
     * cat1_s0001 and two paragraphs maps to the second paragraph's markup.
     */
    public static HashMap<String, String> readFootnoteAsXhtml(InputStream stream)
    {
//   Map<ID, content>   	
//    	<div class="superscript" id="cat1_s0001">
//        <p><sup>1</sup><span class="apple-converted-space">&nbsp;</span>asdasd asda
//        </p>
//    	</div> 
    	
    	HashMap<String, String> map = new HashMap<String, String>();
        try
        {
            Document document;
            try
            {
                document = DOMUtil.getFromStream(stream);
                
            	try
                {
            		NodeList divs = document.getElementsByTagName("div");
            		for (int s = 0; s < divs.getLength(); s++) {

            			Node currNode = divs.item(s);
            			
            			NamedNodeMap atrs = currNode.getAttributes();
            			// A div with no id attribute makes getNamedItem return null, so this
            			// throws into the catch below, which ends the whole scan but keeps the
            			// entries already stored.
            			String myId = atrs.getNamedItem("id").getNodeValue();//footnote page id
            			
            			NodeList children = currNode.getChildNodes();
            			
    					for (int c = 0; c < children.getLength(); c++) 
    					{
    						
    						Node child = children.item(c);
    						
    						//xhtml case.  its "p" tag not "dl"        				
    						if (child.getNodeType() == Node.ELEMENT_NODE 
    								&& child.getNodeName().equals("p"))
    						{ 
    							// The p element itself is serialized, tags included, then trimmed
    							// of the surrounding whitespace that indentation can add.
    							String def = nodeToString(children.item(c)).trim();
    		            		map.put(myId, def);
    						}
    					}
            		}   

                }// first nodelist
                catch (Exception e)
                {
                   e.printStackTrace();
                }
            	
            	
            } // try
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
                // Runs whether or not parsing succeeded; an IOException from close falls to the
                // outer catch and is logged.
                stream.close();
            }
        }
        catch (Exception  e )
        {
            Log.w(LOG_TAG, "Can't read footnotes", e);
        }
        // Never null; empty when the stream could not be parsed or held no usable divs.
        return map;
    }

    /**
     * Serializes a node and its subtree to text without an XML declaration and with indentation;
     * on a TransformerException it returns whatever was written before the failure, possibly
     * nothing.
     */
    private static String nodeToString(Node node) {
        StringWriter sw = new StringWriter();
        try {
          Transformer t = TransformerFactory.newInstance().newTransformer();
          t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
          t.setOutputProperty(OutputKeys.INDENT, "yes");
          t.transform(new DOMSource(node), new StreamResult(sw));
        } catch (TransformerException te) {
          System.out.println("nodeToString Transformer Exception");
        }
        return sw.toString();
    }
    
    /**
     * Keeps only the trimmed text content of each def, so inline markup inside a definition is
     * flattened, unlike the XHTML reader; a repeated page and fn id pair overwrites the earlier
     * definition.
     */
    public static HashMap<String, String> readFootnoteAsXml(InputStream stream)
    {
//    Each footnote is keyed by its page id and its fn id joined by a hash mark,
//    so <fn id="f1"><def>...</def></fn> on the page with id "p1" is stored as "p1#f1".
    	
    	HashMap<String, String> map = new HashMap<String, String>();
        try
        {
            Document document;
            try
            {
                document = DOMUtil.getFromStream(stream);
                
            	try
                {
            		XPath xPath = XPathFactory.newInstance().newXPath();
            		XPathExpression termXpath = xPath.compile(".//fn");
	                XPathExpression defXpath = xPath.compile(".//def");
	                // Absolute path, so it finds page elements anywhere in the document, while the
	                // fn and def paths are relative and are evaluated against a single page or fn
	                // node.
	                XPathExpression pageXpath = xPath.compile("//page");
            		
	                NodeList pageElements = (NodeList)pageXpath.evaluate(document, XPathConstants.NODESET);

	                for (int page = 0; page < pageElements.getLength(); ++page)
	                {
	                	Node pageNode = pageElements.item(page);
	                	pageNode.getParentNode().removeChild(pageNode);
	                	
	                	NamedNodeMap atrs = pageNode.getAttributes();
            			// A page without an id throws a NullPointerException here, caught below,
            			// ending the scan with the entries read so far.
            			String pageId = atrs.getNamedItem("id").getNodeValue();//footnote page id

	                	NodeList termNode = (NodeList)termXpath.evaluate(pageNode, XPathConstants.NODESET);
		                
		                for (int term = 0; term < termNode.getLength(); ++term)
		                {
		                	Node fnNode = termNode.item(term);
		                	fnNode.getParentNode().removeChild(fnNode);
		                	
		                	atrs = fnNode.getAttributes();
		                	String termId = atrs.getNamedItem("id").getNodeValue();//footnote id
	            			
	            			// NODE yields only the first def under the fn, or null when there is
	            			// none, in which case getTextContent below throws and the scan stops.
	            			Node defNode = (Node) defXpath.evaluate(fnNode, XPathConstants.NODE);
	                	
	                		String key = String.format("%s%s%s", pageId, "#", termId);
	                		map.put(key, defNode.getTextContent().trim());
		                }
		          
	                }
                }
                catch (Exception e)
                {
                   e.printStackTrace();
                }
            	
            	
            } // try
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
                stream.close();
            }
        }
        catch (Exception  e )
        {
            Log.w(LOG_TAG, "Can't read footnotes", e);
        }
        return map;
    }
}
