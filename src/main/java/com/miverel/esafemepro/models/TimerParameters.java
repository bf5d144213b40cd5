/*
 * Builds an XML document with an xmlTIMER root whose duration child starts out as the
 * ProParameters timer value. The document is saved to or loaded from the app-private file
 * timer.xml through the inherited JDOMParser read and write.
 */
package com.miverel.esafemepro.models;

import android.content.Context;

import com.miverel.esafemepro.utils.JDOMParser;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;

public class TimerParameters extends JDOMParser {

    private Element rootElement = null;
    private Context context;

    public TimerParameters(Context context) {
        this.context = context;
        rootElement = new Element("xmlTIMER");
        mDocument = new Document(rootElement);
        Element durationElement = new Element("duration");
        durationElement.setText(String.valueOf(ProParameters.getInstance(context).getOthersTimer()));
        rootElement.addContent(durationElement);
    }

    public boolean read () {
        // Returns true only if the file opens and parsing succeeds; I/O and JDOM errors are
        // printed and give false.
        try (FileInputStream fis = context.openFileInput("timer.xml")) {
            super.read(fis);
            return true;
        } catch (IOException | JDOMException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean write () {
        // MODE_PRIVATE replaces any existing timer.xml; a failure is printed and gives false.
        try (FileOutputStream fos = context.openFileOutput("timer.xml", Context.MODE_PRIVATE)) {
            super.write(fos);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
