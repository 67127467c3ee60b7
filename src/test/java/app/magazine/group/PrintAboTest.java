/*
 * Reads a catalogue group object with a Gson JsonReader through PrintAbo.fromJsonReader and checks
 * that the boolean and number properties come back typed.
 */
package app.magazine.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.stream.JsonReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.StringReader;

/**
 * A plain android Application is used, so the app's own start-up does not run for this parsing
 * test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PrintAboTest {

    /** A group's properties in the catalogue mix strings, numbers and booleans. */
    @Test
    public void catalogueGroupPropertiesKeepTheirBooleans() throws Exception {
        JsonReader reader = new JsonReader(new StringReader(
                "{\"printAboMultipleId\":\"P1;P2\",\"pageByPageDownload\":true,\"pagesreview\":4}"));
        PrintAbo abo = PrintAbo.fromJsonReader(reader);
        assertTrue(abo.isPageByPageDownload());
        assertEquals(4, abo.getPagesReview());
    }
}
