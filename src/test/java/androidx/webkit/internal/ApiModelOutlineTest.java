/*
 * Runs under Robolectric and checks three results from the overloads of
 * ApiHelperForO$$ExternalSyntheticApiModelOutline0: a built TracingConfig whose predefined
 * categories are CATEGORIES_NONE, a map from a Region to a View whose result gives back that same
 * Region at index 0, and mime types set on an EditorInfo.
 */
package androidx.webkit.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Region;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.TracingConfig;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiModelOutlineTest {

    @Test
    public void buildsTheFrameworkObjectsAndSharesTheMimeTypes() {
        final Region region = new Region(0, 0, 10, 10);
        final String[] types = {"image/png"};
        final EditorInfo editorInfo = new EditorInfo();

        assertEquals(TracingConfig.CATEGORIES_NONE, ApiHelperForO$$ExternalSyntheticApiModelOutline0.m().build().getPredefinedCategories());
        assertSame(region, ApiHelperForO$$ExternalSyntheticApiModelOutline0.m(new HashMap<>(Map.of(region, new View(RuntimeEnvironment.getApplication())))).getRegionAt(0));
        ApiHelperForO$$ExternalSyntheticApiModelOutline0.m(editorInfo, types);
        // Changing the caller's array after the call shows up in editorInfo.contentMimeTypes, so
        // the next assertion holds only while the array itself is kept rather than copied.
        types[0] = "image/gif";
        assertEquals("image/gif", editorInfo.contentMimeTypes[0]);
    }
}
