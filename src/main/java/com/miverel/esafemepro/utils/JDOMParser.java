/*
 * Wraps a JDOM Document. read() parses a stream with SAXBuilder and replaces the held document,
 * and write() serialises it pretty-printed. Subclasses can reach mDocument directly.
 */
package com.miverel.esafemepro.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Holds one XML document, read from and written to streams.
 */
public class JDOMParser {

    protected Document mDocument = null;

    /**
     * Replaces the document with the one parsed from the stream.
     */
    public void read(InputStream inputStream) throws IOException, JDOMException {
        // On a parse error the exception propagates and the previous document stays held, because
        // the assignment happens only after build returns.
        mDocument = new SAXBuilder().build(inputStream);
    }

    public void write(OutputStream outputStream) throws IOException {
        // The pretty format re-indents the output, so its whitespace can differ from the input's.
        new XMLOutputter(Format.getPrettyFormat()).output(mDocument, outputStream);
    }

    /**
     * Null when no document is held.
     */
    public Element getRootElement() {
        if (mDocument == null || !mDocument.hasRootElement()) {
            return null;
        }
        return mDocument.getRootElement();
    }
}
