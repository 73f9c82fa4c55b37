/*
 * Test helpers that poll a condition while draining Robolectric's main looper, and read a whole
 * file as UTF-8 text.
 */
package com.evmevex.h5.game.test;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the main looper while the app's threads work, until a condition holds (10 s at most). */
public class Ui {
    public static void await(BooleanSupplier done) {
        // Tested before each round, so a condition that is already true returns without idling the
        // looper.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more, so a condition met during the last round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
