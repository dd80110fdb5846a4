/*
 * Robolectric tests of DailyCounter and NamePreferences over the ccc2 preferences: per-day counts
 * keyed by year and day of the year, plain counts, and pack names that fall back to the pack id
 * and publisher names that fall back to the main name.
 */
package fenlario.com.stickers;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void dailyCountsAreKeptPerDay() {
        DailyCounter counter = new DailyCounter(context);
        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.DAY_OF_YEAR);
        // a count kept on this calendar day in an earlier year does not carry over
        context.getSharedPreferences("ccc2", 0).edit().putInt(day + "text", 5).commit();
        counter.incrementToday("text");
        counter.incrementToday("text");
        counter.increment("opens");

        assertEquals(2, counter.getTodayCount("text"));
        // Today's key is year times 1000 plus the day of the year, then the name: year Y on day 45
        // gives Y*1000+45 followed by text, so the 5 stored under 45text is ignored.
        assertEquals(2, counter.getCount(now.get(Calendar.YEAR) * 1000 + day + "text"));
        // The plain key text is separate from both daily keys, so it stays 0.
        assertEquals(0, counter.getCount("text"));
        assertEquals(1, counter.getCount("opens"));
    }

    @Test
    public void namesDefaultToTheMainNameAndIdentifier() {
        NamePreferences names = new NamePreferences(context);
        assertEquals(context.getString(R.string.main_name), names.getPublisherName("cats"));
        assertEquals("cats", names.getPackName("cats"));

        names.setPackName("cats", "My cats");
        assertEquals("My cats", names.getPackName("cats"));
        // Renaming cats leaves every other pack on its default, the id.
        assertEquals("dogs", names.getPackName("dogs"));
    }
}
