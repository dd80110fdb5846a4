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
        counter.incrementToday("text");
        counter.incrementToday("text");
        counter.increment("opens");

        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        assertEquals(2, counter.getTodayCount("text"));
        assertEquals(2, counter.getCount(day + "text"));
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
        assertEquals("dogs", names.getPackName("dogs"));
    }
}
