/*
 * Checks FileLogger, which keeps the last N lines and writes them to files in the app's external
 * files dir named with the prefix and an underscore. It covers a one-off write triggered some
 * lines after a request and periodic writes each time the buffer is refilled.
 */
package com.miverel.esafemepro.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Contents of the files written with this prefix, oldest first. */
    private String[] written(String prefix) throws IOException {
        // listFiles returns the files in no set order, so they are sorted by path before being
        // read.
        File[] files = app.getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith(prefix + "_"));
        Arrays.sort(files);
        String[] contents = new String[files.length];
        for (int i = 0; i < files.length; i++)
            contents[i] = new String(Files.readAllBytes(files[i].toPath()));
        return contents;
    }

    @Test
    public void keepsTheLastLinesAndWritesThemOnceAsked() throws IOException {
        // Keeps 3 lines. After l1 to l5 it holds l3, l4 and l5.
        FileLogger logger = new FileLogger(app, 3, "fall", "csv");
        for (int i = 1; i <= 5; i++)
            logger.add("l" + i);
        // Written two lines after the request: as many lines from before it as from after it.
        logger.writeOnceAt(2);
        logger.add("l6");
        assertEquals(0, written("fall").length);
        logger.add("l7\r\n");
        logger.add("l8");
        // The write happens on the second add after the request and holds the last 3 lines, l5, l6
        // and l7. l7 already ended in \r\n and gets no second line end. l8, added after the write,
        // starts no new file.
        assertArrayEquals(new String[]{"l5\r\nl6\r\nl7\r\n"}, written("fall"));
    }

    @Test
    public void writesPeriodicallyEachTimeTheLinesAreRenewed() throws IOException {
        FileLogger logger = new FileLogger(app, 2, "acc", "csv");
        // With 2 lines per file, l1 and l2 are written after the second add and l3 and l4 after
        // the fourth. l5 alone fills only half, so it is not written.
        logger.writePeriodicallyAt(0);
        for (int i = 1; i <= 5; i++)
            logger.add("l" + i);
        assertArrayEquals(new String[]{"l1\r\nl2\r\n", "l3\r\nl4\r\n"}, written("acc"));
    }
}
