/*
 * Parses a glossary stream into a map from term to GlossaryItem, in one of three formats chosen by
 * readGlossary. The XHTML and XML paths build a DOM through DOMUtil and read dl or word elements;
 * the JSON path streams tokens, hunting for every object stored under a word name at any depth.
 * Each parser fills a fresh HashMap in which a repeated term replaces the earlier item, and closes
 * the stream it was given. The DOM paths swallow their own failures, while JSON errors reach
 * readGlossary, which then returns null.
 */
package com.solrirel.etextbooks2.model.epub3.readers;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.solrirel.etextbooks2.model.book.GlossaryItem;
import com.solrirel.etextbooks2.util.DOMUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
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
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class GlossaryReader
{
	private static final String LOG_TAG = GlossaryReader.class.getName();
	
    private GlossaryReader()
    {
    }

    /**
     * Returns null when the format is null, since the switch throws on it, or when the JSON parser
     * throws; the XHTML and XML parsers catch their own errors and return a map, possibly empty.
     */
    public static HashMap<String, GlossaryItem> readGlossary(
    		InputStream stream, GlossaryFormat glosaryFormat)
    {

        HashMap<String, GlossaryItem> map = null;
        try
        {
	        switch(glosaryFormat)
	        {
		        case XHTML: { map = readGlossaryAsXhtml(stream); break;	}
		        case JSON : { map = readGlossaryAsJson(stream);  break;	}
		        case XML  : { map = readGlossaryAsXml(stream);   break;	}
	        }
        }
        catch (Exception e)
        {
        	Log.w(LOG_TAG, "Can't read glossary", e);
        }
        return map;
    }

    /**
     * Reads every dl element as one glossary entry; an exception while reading an entry stops the
     * loop but keeps the entries already stored.
     */
    private static HashMap<String, GlossaryItem> readGlossaryAsXhtml(InputStream stream)
    {
    	HashMap<String, GlossaryItem> map = new HashMap<String, GlossaryItem>();
        try
        {
            Document document;
            try
            {
                document = DOMUtil.getFromStream(stream);
  
                try
                {
                	GlossaryItem item = null;
                	NodeList dls = document.getElementsByTagName("dl");
	                for (int i = 0; i < dls.getLength(); i++)
	                {
	                	item = readXhtmlGlossaryItem(dls.item(i));
	                    if (item != null)
	                        map.put(item.getTerm(), item);
	                }  
                }
                catch (Exception e)
                {
                   e.printStackTrace();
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
                stream.close();
            }
        }
        catch (Exception e)
        {
        	Log.w(LOG_TAG, "Can't read glossary", e);
        }
        return map;
    }
    
    /**
     * The term comes from the title attribute of a dt child and the definition is the serialized
     * markup of a p inside a dd, after its sub children are removed; when several dt or p elements
     * exist the last one wins, and with no dt the term stays empty. A dt titled cell with a p
     * reading A unit followed by a sub gives term cell and the p markup without the sub. Audio,
     * image and extension are left empty.
     */
    private static GlossaryItem readXhtmlGlossaryItem(Node word) throws IOException
    {
    	String term = "";
    	String initialDef = "";
    	String pathToAudio = "";
        
    	word.getAttributes();
        
        NodeList dtdd = word.getChildNodes();
            for (int s = 0; s < dtdd.getLength(); s++) 
            {
           
    				if (dtdd.item(s).getNodeType() == Node.ELEMENT_NODE 
    						&& dtdd.item(s).getNodeName().equals("dt"))
    				{
    					// A dt lacking a title attribute throws a NullPointerException, which
    					// propagates to the caller's catch.
    					term = dtdd.item(s).getAttributes().getNamedItem("title").getNodeValue();
    				}
    				if (dtdd.item(s).getNodeType() == Node.ELEMENT_NODE 
    						&& dtdd.item(s).getNodeName().equals("dd"))
    				{
    					NodeList pAudio = dtdd.item(s).getChildNodes();
    					for (int aFile = 0; aFile < pAudio.getLength(); aFile++) 
    					{
    						if (pAudio.item(aFile).getNodeType() == Node.ELEMENT_NODE 
    								&& pAudio.item(aFile).getNodeName().equals("p"))
    						{ 
    							NodeList underP = pAudio.item(aFile).getChildNodes();
    							//remove <sub/>
    							for (int aSub = 0; aSub < underP.getLength(); aSub++) 
    							{
    								 Node n = underP.item(aSub);
    								 if ( n.getNodeName().equals("sub"))
    								 {
    									 pAudio.item(aFile).removeChild( n) ;
    									 // the child list is live, so stay on the same index
    									 aSub--;
    								 }
    	    						
    							}
    							initialDef = nodeToString(pAudio.item(aFile));
    						}
    						
    					}
    				}
    		}    	
       
        return  new GlossaryItem(term, initialDef, pathToAudio, "", "");
    }    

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
     * Repeatedly finds the next object under a word name and reads it as an item. For
     * {"glossary":[{"word":{"term":"cell"}}]} findObject enters the outer object, passes the
     * glossary name, enters the array and inner object and stops at word; readGlossaryItem
     * consumes that object, and the next findObject consumes the remaining end tokens, reaches
     * END_DOCUMENT and returns false, ending the loop.
     */
    private static HashMap<String, GlossaryItem> readGlossaryAsJson(InputStream stream) throws IOException
    {
        HashMap<String, GlossaryItem> map = new HashMap<String, GlossaryItem>();
        // InputStreamReader without a charset decodes with the platform default charset.
        JsonReader reader = new JsonReader(new InputStreamReader(stream));
        try
        {
        while (reader.peek() != JsonToken.END_DOCUMENT)
        {
                if (findObject(reader, "word"))
                {
                    GlossaryItem item = readGlossaryItem(reader);
                    if (item != null)
                        map.put(item.getTerm(), item);
                }
        }
        }
        finally
        {
            // Closing the JsonReader also closes the wrapped reader and so the stream, even when
            // parsing throws.
            reader.close();
        }
        return map;
    }
   
    /**
     * Enters arrays and objects instead of skipping them, so names nested at any depth are
     * reached; stops with the reader on the matching token, or returns false at the end of the
     * document.
     */
    private static boolean findNextTokenType(JsonReader reader, JsonToken type) throws IOException
    {
            JsonToken token = reader.peek();
            while (token != JsonToken.END_DOCUMENT)
            {
                if (token == type)
                    return true;
                consume(reader, token);
                token = reader.peek();
            }
            return false;
    }

    /**
     * Advances past one token: begin and end tokens move into or out of a container, and anything
     * else is skipped as a single value.
     */
    private static void consume(JsonReader reader, JsonToken type) throws IOException
    {
        switch (type)
        {
            case BEGIN_ARRAY:
                reader.beginArray();
                break;

            case BEGIN_OBJECT:
                reader.beginObject();
                break;

            case END_ARRAY:
                reader.endArray();
                break;

            case END_OBJECT:
                reader.endObject();
                break;

            default:
                reader.skipValue();
                break;
        }
    }

    /**
     * Leaves the reader just before the matched object's opening brace. A matching name whose
     * value is not an object is passed over, and that value is consumed on the next search step.
     */
    private static boolean findObject(JsonReader reader, String objName) throws IOException
    {
        while (findNextTokenType(reader, JsonToken.NAME))
        {
            String name = reader.nextName();
            if (name.equals(objName))
            {
                JsonToken token = reader.peek();
                if (token == JsonToken.BEGIN_OBJECT)
                    return true;
            }
        }
        return false;
    }

    /**
     * Expects the reader before an object; skips unknown properties, and fields absent from the
     * object stay null, so an object without term is stored under a null key.
     */
    private static GlossaryItem readGlossaryItem(JsonReader reader) throws IOException
    {
            String name = null;
            String term = null;
            String definition = null;
            String pathToAudio = null;
            String pathToImage = null;
            String extension = null;
            
            reader.beginObject();
            while (reader.hasNext())
            {
                name =  reader.nextName();
                if ("term".equals(name))
                {
                    // Only the term is narrowed to ASCII, so the map key may differ from the text
                    // in the file while the other fields are kept as read.
                    term = convertToAsciiEncoding(reader.nextString());
                    continue;
                }
                if ("def".equals(name))
                {
                    definition = reader.nextString();
                    continue;
                }
                if ("audio".equals(name))
                {
                    pathToAudio = reader.nextString();
                    continue;
                }
                if ("img".equals(name))
                {
                    pathToImage = reader.nextString();
                    continue;
                }
                if ("extension".equals(name))
                {
                    extension = reader.nextString();
                    continue;
                }
                // unknown property
                reader.skipValue();
            }
            reader.endObject();
        
            return new GlossaryItem(term, definition, pathToAudio, pathToImage, extension);
    }

    /**
     * Encoding to ASCII replaces every character outside that set with a question mark, and
     * decoding returns the result as a string, so café becomes caf?.
     */
    private static String convertToAsciiEncoding(String term)
    {
        byte[] latin1bytes = term.getBytes(Charset.forName("ASCII"));
        try
        {
            term = new String(latin1bytes, "ASCII");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return term;
    }

    /**
     * Reads every word element anywhere in the document; the first entry that fails stops the
     * loop, keeping those already stored.
     */
    private static HashMap<String, GlossaryItem> readGlossaryAsXml(InputStream stream)
    {
        HashMap<String, GlossaryItem> map = new HashMap<String, GlossaryItem>();
        try
        {
            Document document;
            try
            {
                document = DOMUtil.getFromStream(stream);
                try
                {
                        XPath xPath = XPathFactory.newInstance().newXPath();
                        NodeList elements = (NodeList)xPath.compile("//word").
                                                            evaluate(document, XPathConstants.NODESET);

                        GlossaryItem item = null;
                        for (int i = 0; i < elements.getLength(); i++)
                        {
                            item = readXmlGlossaryItem(elements.item(i));
                            if (item != null)
                                map.put(item.getTerm(), item);
                        }
                }
                catch (Exception e)
                {
                   e.printStackTrace();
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
                stream.close();
            }
        }
        catch (Exception e)
        {
        	Log.w(LOG_TAG, "Can't read glossary", e);
        }
        return map;
    }

    /**
     * All five attributes term, def, audio, img and extension must be present, since a missing one
     * makes getNamedItem return null and the call throws. Values are stored unchanged, with no
     * ASCII narrowing of the term.
     */
    private static GlossaryItem readXmlGlossaryItem(Node word) throws IOException
    {
            String term = "";
            String definition = "";
            String pathToAudio = "";
            String pathToImage = "";
            String extension = "";
            
            NamedNodeMap atrs = word.getAttributes();
            term = atrs.getNamedItem("term").getNodeValue();
            definition = atrs.getNamedItem("def").getNodeValue();
            pathToAudio = atrs.getNamedItem("audio").getNodeValue();
            pathToImage = atrs.getNamedItem("img").getNodeValue();
            extension = atrs.getNamedItem("extension").getNodeValue();
            
            return new GlossaryItem(term, definition, pathToAudio, pathToImage, extension);
    }
}
