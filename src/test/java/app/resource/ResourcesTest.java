/*
 * Checks resources from the source tree against the generated R: every layout file under
 * src/main/res/layout must inflate, and every id pinned in public.xml must equal R's value and,
 * outside the ATVMenuActivity block and styles, the matching IdRes or StringIds field.
 */
package app.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.quatetor.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every layout of the app inflates, and the numbers the code holds are the ones aapt gave.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
    @Test
    public void layoutsInflate() throws Exception {
        // An activity, as the screens inflate them (the QR viewfinder reads the activity's window).
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        activity.setTheme(R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // A relative path, so the test has to run with the module directory as working directory.
        for (File file : new File("src/main/res/layout").listFiles()) {
            String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
            String name = file.getName().replace(".xml", "");
            int layout = R.layout.class.getField(name).getInt(null);
            // A merge layout has no root of its own and needs a parent with attachToRoot true; the
            // others inflate without one.
            assertNotNull(name, xml.contains("<merge") ? inflater.inflate(layout, new FrameLayout(inflater.getContext()), true) : inflater.inflate(layout, null));
        }
    }

    @Test
    public void pinnedNumbersAreRsValues() throws Exception {
        Pattern entry = Pattern.compile("type=\"(\\w+)\" name=\"(\\w+)\" id=\"0x(\\w+)\"");
        boolean atv = false;
        int n = 0;
        for (String line : Files.readAllLines(new File("src/main/res/values/public.xml").toPath())) {
            // The flag is set at each comment line, so entries under a comment naming
            // ATVMenuActivity skip the table check until the next comment.
            if (line.contains("<!--")) atv = line.contains("ATVMenuActivity");
            Matcher m = entry.matcher(line);
            if (!m.find()) continue;
            // Parsed as long because Integer.parseInt rejects hex above 7FFFFFFF; the cast keeps
            // the 32 bits.
            int id = (int) Long.parseLong(m.group(3), 16);
            assertEquals(m.group(2), id, Class.forName("com.quatetor.mobile.R$" + m.group(1)).getField(m.group(2)).getInt(null));
            // The other entries are the fields of IdRes and StringIds that the code reads.
            if (!atv && !m.group(1).equals("style")) {
                Class<?> table = m.group(1).equals("id") ? IdRes.class : StringIds.class;
                assertEquals(m.group(2), id, table.getField(m.group(2)).getInt(null));
            }
            n++;
        }
        // The count of pinned entries, so an entry added to or lost from public.xml fails here.
        assertEquals(59, n);
        assertEquals("Remote", "TV Remote", RuntimeEnvironment.getApplication().getString(2131624100));
        // CircleImageButton and ImageOrTextViewStatic read their attributes by these indexes.
        assertEquals(2, R.styleable.CircleImageButton_cib_src);
        assertEquals(5, R.styleable.CircleImageButton_cib_textSize);
        assertEquals(1, R.styleable.ImageOrTextViewStatic_iot_text);
        assertEquals(3, R.styleable.ImageOrTextViewStatic_iot_textSize);
    }
}
