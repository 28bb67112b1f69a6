/*
 * Robolectric tests of the helper classes: device naming and screen labels, JSON conversion of
 * nested maps and lists, the typed preference store, query parsing and the default connection
 * settings. Each test runs on the Robolectric application, which setUp first hands to the
 * singleton.
 */
package com.fenlania.internal.helpers;

import android.app.Application;

import com.fenlania.internal.TapSdk;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TapSdk.getInstance().setApplication(app);
    }

    @Test
    public void deviceInfoNamesTheDeviceAndLabelsOrientationAndDensity() {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G960");
        // An all-lowercase manufacturer is capitalised and put before the model.
        assertEquals("Samsung SM-G960", DeviceInfo.getDeviceName());
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Google pixel");
        // A model that already begins with the manufacturer comes back unchanged, with no repeat.
        assertEquals("Google pixel", DeviceInfo.getDeviceName());

        // Qualifiers switch the simulated configuration, and the orientation and density bucket
        // are reported by name.
        RuntimeEnvironment.setQualifiers("port-xxhdpi");
        assertEquals("portrait", DeviceInfo.getOrientation(app));
        assertEquals("xxhdpi", DeviceInfo.getDensityBucket(app));
        RuntimeEnvironment.setQualifiers("land-ldpi");
        assertEquals("landscape", DeviceInfo.getOrientation(app));
        assertEquals("ldpi", DeviceInfo.getDensityBucket(app));
    }

    @Test
    public void jsonUtilsRoundTripsMapsAndLists() throws Exception {
        Map<String, Object> inner = new HashMap<>();
        inner.put("n", 2);
        Map<String, Object> map = new HashMap<>();
        map.put("name", "x");
        map.put("list", Arrays.asList(inner, "s"));
        // The map goes in through toJsonValue and comes back through getMap, including its nested
        // map and list.
        JSONObject holder = new JSONObject().put("m", JsonUtils.toJsonValue(map));

        Map<String, Object> back = JsonUtils.getMap(holder, "m");
        assertEquals("x", back.get("name"));
        List<?> list = (List<?>) back.get("list");
        // The inner map must equal one holding the Integer 2, so numbers keep their type on the
        // way back.
        assertEquals(Collections.singletonMap("n", 2), list.get(0));
        assertEquals("s", list.get(1));
        assertTrue(JsonUtils.isEmpty(new JSONObject()));
    }

    @Test
    public void preferenceStoreKeepsValuesOfTheAskedType() {
        PreferenceStore.put("key", "value");
        assertEquals("value", PreferenceStore.get("key", String.class));

        PreferenceStore.put("number", 5);
        // A stored Integer asked for as a String gives null rather than a cast error.
        assertNull(PreferenceStore.get("number", String.class));
        // the value of the wrong type was dropped
        assertNull(PreferenceStore.get("number", Integer.class));
    }

    @Test
    public void uriUtilsKeepsTheFirstValueOfEachName() {
        // The repeated name a keeps its first value, 1, not the later 3.
        Map<String, String> params = UriUtils.getQueryParams("https://h/p?a=1&b=2&a=3");
        assertEquals("1", params.get("a"));
        assertEquals("2", params.get("b"));
        // A URL with no query gives an empty map, not null.
        assertTrue(UriUtils.getQueryParams("https://h/p").isEmpty());
    }

    @Test
    public void devConfigGivesDefaultsWithoutAConfigFile() {
        // With no config file, the fixed default host and https are used.
        assertEquals("www.tapresearch.com", DevConfig.getInstance().getHost());
        assertEquals("https", DevConfig.getInstance().getProtocol());
    }
}
