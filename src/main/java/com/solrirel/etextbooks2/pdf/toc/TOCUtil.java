/*
 * Flattens a PDF bookmark tree into a depth-first list of TOCReference entries, each tagged with
 * its nesting level. One shared iterator cursor is moved through the tree by recursion, so each
 * step relies on where the previous step left it.
 */
package com.solrirel.etextbooks2.pdf.toc;

import com.zaltero.gsdk.PDFException;
import com.zaltero.gsdk.pdf.PDFBookmarkIterator;
import com.zaltero.gsdk.pdf.action.PDFAction;
import com.zaltero.gsdk.pdf.action.PDFDestination;
import com.zaltero.gsdk.pdf.action.PDFGotoAction;
import com.solrirel.etextbooks2.model.book.toc.TOCReference;

import java.util.ArrayList;
import java.util.List;

public class TOCUtil {
	
	
	/**
	 * The page index is stored as a string, "0" when the bookmark has no goto action or destination;
	 * action 0 is used only when it is a goto action.
	 */
	private static TOCReference getTOCRefFromPDFTocItem(PDFBookmarkIterator tocItem, int level) throws PDFException{
    	PDFBookmarkIterator.BookmarkData bookMarkData = tocItem.getBookmarkData();
    	String title = bookMarkData.title;
        PDFAction pdfAction = tocItem.getAction(0);
        PDFDestination des = null;
        if(pdfAction instanceof PDFGotoAction){
        	des = ((PDFGotoAction)pdfAction).getDestination();
        }
        
        return new TOCReference(title, level, String.valueOf(des != null?des.getPageIndex():0));
    }

	/**
	 * Load toc and create a TOCReference list.
	 */
    public static List<TOCReference> getPDFTOC(PDFBookmarkIterator iterator) throws PDFException {
    	List<TOCReference> res = new ArrayList<TOCReference>();
        if(iterator != null){
            // The walk starts at the root's first child; an outline with no children gives an
            // empty list.
            iterator.moveToRoot();
        	
            if(iterator != null && iterator.moveToFirstChild()){
            	walkTableOfContents(iterator, res, 0);
            }
        }
        
  
        return res;    	
    }
    
    private static void walkTableOfContents(PDFBookmarkIterator tocItem, List<TOCReference> toc, int level)throws PDFException {
    	
    	// A node with children is added first, and then the walk descends to level + 1. The
    	// siblings after it are reached only through the climb in the leaf branch below.
    	if(tocItem.hasChild()){
    		try{
    			toc.add(getTOCRefFromPDFTocItem(tocItem, level));
    			if(tocItem.moveToFirstChild()){
    				walkTableOfContents(tocItem, toc, level + 1);
    			}
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}else{
    		toc.add(getTOCRefFromPDFTocItem(tocItem, level));
    		if(tocItem.moveToNextSibling()){
    			walkTableOfContents(tocItem, toc, level);            		            		
    		}else if(tocItem.isLastChild()){
                while (tocItem.moveToParent()) {
                	level--;
                	if(tocItem.moveToNextSibling()){
                		walkTableOfContents(tocItem, toc, level); 
                	}                    
                }
    		}
    	}        	
    }
}
