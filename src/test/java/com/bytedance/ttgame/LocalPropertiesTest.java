/*
 * Tests how LocalProperties reads local.properties in the working directory. One test writes the
 * file with every key, and the other runs without the file and checks the defaults. read() clears
 * the cached instance by reflection, so each test parses the file again rather than reusing the
 * result of an earlier test. The @After step deletes the file, so a test that expects it to be
 * absent always finds it gone.
 */
package com.bytedance.ttgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

public class LocalPropertiesTest {
    private final File file = new File("local.properties");

    /** A fresh read of local.properties, as at the program's start. */
    private static LocalProperties read() throws Exception {
        // The field is private and static, so reflection sets it to null on the class, and inst()
        // then builds a new instance.
        Field instance = LocalProperties.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return LocalProperties.inst();
    }

    @After
    public void removeFile() {
        // delete just returns false when the test wrote no file, as in defaultsWithoutTheFile.
        file.delete();
    }

    @Test
    public void readsEachKeyFromTheFile() throws Exception {
        Files.write(file.toPath(), Arrays.asList("VERSION_NAME=2.3.1", "VERSION_CODE=42",
                "SDK_VERSION=5.0.0.1", "IS_PLUGIN=false", "ENABLE_UNITY=False",
                "OPTIONAL_MODULE=share,foo,union,, bar"));
        LocalProperties properties = read();
        assertEquals("2.3.1", properties.versionName());
        assertEquals(42, properties.versionCode());
        assertEquals("5.0.0.1", properties.sdkVersion());
        assertFalse(properties.isPlugin());
        assertTrue("only the exact text false disables", properties.enableUnity());
        // As asserted, share and union go to the plugin list and the other names to the normal
        // list. The empty entry between two commas is dropped, " bar" keeps its leading space, and
        // allOptional keeps the order of the file.
        assertEquals(Arrays.asList("share", "union"), properties.pluginOptional());
        assertEquals(Arrays.asList("foo", " bar"), properties.normalOptional());
        assertEquals(Arrays.asList("share", "foo", "union", " bar"), properties.allOptional());
    }

    @Test
    public void defaultsWithoutTheFile() throws Exception {
        LocalProperties properties = read();
        assertEquals("1.0.0", properties.versionName());
        assertEquals(1, properties.versionCode());
        assertEquals("1.0.0.0", properties.sdkVersion());
        assertTrue(properties.isPlugin());
        assertTrue(properties.enableUnity());
        assertEquals(Collections.emptyList(), properties.pluginOptional());
        assertEquals(Collections.emptyList(), properties.normalOptional());
        assertEquals(Collections.emptyList(), properties.allOptional());
    }
}
