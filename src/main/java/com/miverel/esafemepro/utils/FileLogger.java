/*
 * add() is the only method that moves data: it appends to a bounded deque, counts the line, and
 * checks both write triggers. writeOnceAt and writePeriodicallyAt only set those triggers. All
 * public methods are synchronized, so write() always runs under the lock with a consistent deque
 * and count. File I/O runs on the caller's thread.
 */
package com.miverel.esafemepro.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the last lines added (at most a fixed number) and writes them to a file of the app's
 * storage (getExternalFilesDir), named prefix_yyyyMMdd_HHmmss_N.ext (N: lines added so far), when
 * asked: once, a number of lines after the request, or periodically.
 */
public class FileLogger {

    private static final String TAG = FileLogger.class.getSimpleName();

    private final Context context;
    private final int maxLines;
    private final String prefix;
    private final String ext;
    private final ArrayDeque<String> lines = new ArrayDeque<>();
    /**
     * Lines still to add before the single write; -1 when none is asked.
     */
    private int linesBeforeWrite = -1;
    /**
     * Position in each cycle of maxLines lines at which the periodic write happens; -1 when off.
     */
    private int periodicPosition = -1;
    /**
     * Counts every line ever added, not just the kept ones. It drives the periodic trigger and the
     * file name.
     */
    private long count = 0;

    public FileLogger(Context context, int maxLines, String prefix, String ext) {
        this.context = context;
        this.maxLines = maxLines;
        this.prefix = prefix;
        this.ext = ext;
    }

    public synchronized void add(String line) {
        // Drops the oldest line once the deque is full. With maxLines 3, adding a, b, c, d keeps
        // b, c, d.
        if (lines.size() == maxLines)
            lines.removeFirst();
        lines.addLast(line);
        count++;

        // The decrement happens only while the value is positive, so -1 stays off. At zero the
        // value is reset, so the write happens only once.
        if (linesBeforeWrite > 0 && --linesBeforeWrite == 0) {
            linesBeforeWrite = -1;
            write();
        }
        // Example: with maxLines 100 and position 50, writes happen at counts 50, 150, 250 and so
        // on.
        if (periodicPosition >= 0 && count % maxLines == periodicPosition % maxLines)
            write();
    }

    /**
     * Writes the kept lines once, after n more lines are added (at once for 0). With n half the
     * size, the file holds as many lines from before the request as from after it.
     */
    public synchronized void writeOnceAt(int n) {
        if (n == 0)
            write();
        else
            linesBeforeWrite = n;
    }

    /**
     * Writes the kept lines each time the number of lines added reaches position n of a cycle of
     * maxLines lines: with 0, each time the kept lines have all been renewed.
     */
    public synchronized void writePeriodicallyAt(int n) {
        periodicPosition = n;
    }

    private void write() {
        File dir = context.getExternalFilesDir(null);
        String date = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // Two writes in the same second get different names only if lines were added between them.
        try (FileOutputStream out = new FileOutputStream(new File(dir, prefix + "_" + date + "_" + count + "." + ext))) {
            for (String line : lines) {
                out.write(line.getBytes());
                // A line that already ends in a newline is written as it is; any other line gets
                // CRLF.
                if (!line.endsWith("\n"))
                    out.write("\r\n".getBytes());
            }
        } catch (IOException e) {
            Log.e(TAG, "write failed: " + e.getMessage());
        }
    }
}
