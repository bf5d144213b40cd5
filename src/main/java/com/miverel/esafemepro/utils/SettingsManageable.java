/*
 * Base class for settings objects that each read one XML file. The constructor and load() both go
 * through read(), which replaces the volatile jdomParser with a freshly parsed document or with
 * null. The typed getters walk from the root through getElement() and fall back to the caller's
 * default whenever the file, the path or the text yields no value. load() also notifies the
 * registered listeners with the concrete class, so one listener can tell several settings objects
 * apart. The listener list is guarded by its own lock and copied before notifying.
 */
package com.miverel.esafemepro.utils;

import android.os.Handler;
import android.os.Looper;

import com.miverel.esafemepro.app.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.JDOMException;

/**
 * Settings read from an XML file of the files dir, named after the class: its simple name
 * without "Parameters", lower-cased, plus ".xml" (MenuParameters reads menu.xml). A path names
 * child elements from the root down. Values missing from the file give the caller's default.
 */
public abstract class SettingsManageable {

    private static final String TAG = "SettingsManageable";

    public interface ISettingsListener {
        void onSettingsLoaded(Class<?> c);
    }

    /**
     * The parsed file, null when the file is absent or unreadable.
     */
    protected volatile JDOMParser jdomParser = null;

    private final List<ISettingsListener> listeners = new ArrayList<>();

    /**
     * Reads the file already there, so the values are available before the first load().
     */
    protected SettingsManageable() {
        read();
    }

    private File getFile() {
        // replace() drops every occurrence of "Parameters", not just a suffix, and toLowerCase()
        // uses the default locale.
        String name = getClass().getSimpleName().replace("Parameters", "").toLowerCase() + ".xml";
        // App.getContext() must already be usable when a subclass is built, because the
        // constructor reads the file through here.
        return new File(App.getContext().getFilesDir(), name);
    }

    /**
     * Parses the file again. When it was read, each listener is then called on the main thread:
     * at once when load() runs there, else posted to it.
     */
    public void load() {
        if (read()) {
            final Class<?> settings = getClass();
            Runnable notify = () -> {
                List<ISettingsListener> copy;
                synchronized (listeners) {
                    // Copied under the lock so callbacks run without holding it and may add or
                    // remove listeners themselves.
                    copy = new ArrayList<>(listeners);
                }
                for (ISettingsListener listener : copy) {
                    listener.onSettingsLoaded(settings);
                }
            };
            if (Looper.myLooper() == Looper.getMainLooper()) {
                notify.run();
            } else {
                new Handler(Looper.getMainLooper()).post(notify);
            }
        }
    }

    /**
     * Returns true only when the file exists and parses. The new document is published only after
     * a full read, so a concurrent getter sees the old document or the new one, never a partial
     * one. On failure the old document is dropped, so getters return defaults.
     */
    private boolean read() {
        File file = getFile();
        if (!file.exists()) {
            jdomParser = null;
            return false;
        }
        JDOMParser parser = new JDOMParser();
        try (InputStream inputStream = new FileInputStream(file)) {
            parser.read(inputStream);
            jdomParser = parser;
            return true;
        } catch (IOException | JDOMException e) {
            Log.e(TAG, "Cannot read " + file.getName() + ": " + e.getMessage());
            jdomParser = null;
            return false;
        }
    }

    /**
     * Looks at the disk now: a file that exists but failed to parse still gives true.
     */
    public boolean exists() {
        return getFile().exists();
    }

    public void addListener(ISettingsListener listener) {
        synchronized (listeners) {
            // Duplicates are ignored, so a listener is called once per load however often it was
            // added.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(ISettingsListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * The element at the end of the path, or null. An empty name in the path matches nothing.
     */
    private Element getElement(String[] path) {
        // Read once into a local so a concurrent read() cannot swap the document in the middle of
        // the walk.
        JDOMParser parser = jdomParser;
        if (parser == null) {
            return null;
        }
        Element element = parser.getRootElement();
        for (String name : path) {
            if (element == null || name == null || name.isEmpty()) {
                return null;
            }
            // getChild returns the first child of that name in no namespace; later siblings with
            // the same name are never reached.
            element = element.getChild(name);
        }
        return element;
    }

    /**
     * Whole numbers, or decimal text rounded to the nearest one.
     */
    private static int parseInt(String text, int def) {
        try {
            // Example: " 42 " gives 42, "2.5" gives 3 through Math.round, and "abc" or empty text
            // gives def.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            try {
                return (int) Math.round(Double.parseDouble(text.trim()));
            } catch (NumberFormatException e2) {
                return def;
            }
        }
    }

    protected String getStringFromJdomParser(String[] path, String def) {
        Element element = getElement(path);
        // The raw text keeps surrounding whitespace, unlike the boolean getter, which trims.
        return element == null ? def : element.getText();
    }

    protected int getIntFromJdomParser(String[] path, int def) {
        Element element = getElement(path);
        return element == null ? def : parseInt(element.getText(), def);
    }

    /**
     * Value of one level (0 to 9). The element holds either one child element per level, or a
     * list of values separated by ',' or ';', or a single value used for every level.
     */
    protected int getIntFromJdomParser(String[] path, int level, int def) {
        Element element = getElement(path);
        if (element == null || level < 0) {
            return def;
        }
        List<Element> children = element.getChildren();
        if (!children.isEmpty()) {
            // Child elements are taken by position: with three children, level 2 reads the third
            // and level 3 gives def.
            return level < children.size() ? parseInt(children.get(level).getText(), def) : def;
        }
        // Example: text "5;7;9" gives 7 for level 1 and def for level 3.
        String[] values = element.getText().split("[,;]");
        if (values.length == 1) {
            // With no separator the one value serves every level, including levels above 9.
            return parseInt(values[0], def);
        }
        return level < values.length ? parseInt(values[level], def) : def;
    }

    /**
     * "1" or "true" is true, "0" or "false" is false; anything else gives the default.
     */
    protected boolean getBooleanFromJdomParser(String[] path, boolean def) {
        Element element = getElement(path);
        if (element == null) {
            return def;
        }
        // Trimmed so " true " counts; "1" and "0" must match exactly, while the words ignore case.
        String text = element.getTextTrim();
        if (text.equals("1") || text.equalsIgnoreCase("true")) {
            return true;
        } else if (text.equals("0") || text.equalsIgnoreCase("false")) {
            return false;
        }
        return def;
    }

    /**
     * True when the path leads to an element.
     */
    protected boolean isRootElementFromJdomParser(String[] path) {
        return getElement(path) != null;
    }
}
