/*
 * Checks what an AnnotationMode keeps when it goes through a Parcel, and what MyClusterItem reads
 * from it. The shared annotation is built with a context, a head colour, a position, a head image
 * URL and a page URL. After the round trip, only the id, latitude, longitude and HTML URL come
 * back. Every other field is null, including the marker and icon set just before writing.
 */
package com.uzmap.pkg.uzmodules.uzBMap.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Parcel;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnnotationModeTest {
    private final AnnotationMode annotation = new AnnotationMode(new UZModuleContext(new JSONObject(), null), "id7",
            new AnnotationMode.HeadcolorBean(), new LatLng(22.5, 114.1), "http://h/head.png", "http://h/page.html");

    @Test
    public void parcelKeepsIdPositionAndHtmlUrlOnly() {
        annotation.setMarker(new Marker());
        annotation.setDescriptor(new BitmapDescriptor());
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(annotation, 0);
        parcel.setDataPosition(0);
        // setDataPosition(0) rewinds to the start of what was written; AnnotationMode's class
        // loader lets readParcelable find its CREATOR.
        AnnotationMode back = parcel.readParcelable(AnnotationMode.class.getClassLoader());
        assertEquals("id7", back.getId());
        // A delta of 0 requires the exact double values to come back.
        assertEquals(22.5, back.getLatLng().latitude, 0);
        assertEquals(114.1, back.getLatLng().longitude, 0);
        assertEquals("http://h/page.html", back.getHtmlurl());
        assertNull(back.getModuleContext());
        assertNull(back.getHeadcolor());
        assertNull(back.getHeadImgurl());
        assertNull(back.getMarker());
        assertNull(back.getDescriptor());
    }

    @Test
    public void clusterItemGivesTheAnnotationsPositionAndIcon() {
        MyClusterItem item = new MyClusterItem(annotation);
        // The item reads the icon from the annotation each time it is asked rather than keeping
        // its own copy, so an icon set afterwards still shows up.
        assertNull(item.getBitmapDescriptor());
        BitmapDescriptor icon = new BitmapDescriptor();
        annotation.setDescriptor(icon);
        assertSame(annotation.getLatLng(), item.getPosition());
        assertSame(icon, item.getBitmapDescriptor());
    }
}
