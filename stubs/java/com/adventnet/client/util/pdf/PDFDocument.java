/*
 * Part of the stand-in for the vendor web framework's PDF export: the document PDFUtil writes. It
 * takes the page size and margins of the theme's document and opens itself with its first content,
 * so that what the theme sets before adding anything (margins, footer, viewer preferences) holds
 * from the first page on.
 */
package com.adventnet.client.util.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;

class PDFDocument extends Document
{
    private boolean content;

    PDFDocument(Document like)
    {
        super(like.getPageSize(), like.leftMargin(), like.rightMargin(), like.topMargin(), like.bottomMargin());
    }

    @Override
    public boolean add(Element element) throws DocumentException
    {
        if (!isOpen() && element.isContent()) {
            open();
        }
        boolean added = super.add(element);
        if (element.isContent()) {
            content = true;
        }
        return added;
    }

    /** Whether any content was added. */
    boolean hasContent()
    {
        return content;
    }
}
