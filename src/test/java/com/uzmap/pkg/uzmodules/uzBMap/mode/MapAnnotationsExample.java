/*
 * Runs each annotation spec from the annotations system property, or the two built-in ones,
 * through MyClusterItem and then a Parcel round trip. Specs are split on semicolons and their
 * fields on commas, and f[0] through f[3] are read without checks. A spec with fewer than four
 * fields throws ArrayIndexOutOfBoundsException, and a coordinate that is not a number throws
 * NumberFormatException; either one ends the run at that spec.
 */
package com.uzmap.pkg.uzmodules.uzBMap.mode;

import android.os.Parcel;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Makes annotations from -Dannotations="id,latitude,longitude,htmlurl;...", wraps them in
 * MyClusterItem, prints them, parcels and restores them, and prints what came back:
 * mvn test -Dtest=MapAnnotationsExample -Dannotations=...
 */
@RunWith(RobolectricTestRunner.class)
public class MapAnnotationsExample {
    @Test
    public void run() {
        for (String spec : System.getProperty("annotations",
                "a1,39.915,116.404,http://127.0.0.1/a1.html;a2,31.23,121.47,http://127.0.0.1/a2.html").split(";")) {
            String[] f = spec.split(",");
            // The context and head image URL are left null; f[1] is parsed as the latitude and
            // f[2] as the longitude.
            AnnotationMode annotation = new AnnotationMode(null, f[0], new AnnotationMode.HeadcolorBean(),
                    new LatLng(Double.parseDouble(f[1]), Double.parseDouble(f[2])), null, f[3]);
            // Sets an icon before wrapping, so the printed line shows a descriptor from
            // getBitmapDescriptor rather than null.
            annotation.setDescriptor(new BitmapDescriptor());
            MyClusterItem item = new MyClusterItem(annotation);
            System.out.println("item " + annotation.getId() + ": position " + item.getPosition() + ", icon "
                    + item.getBitmapDescriptor() + ", html " + annotation.getHtmlurl());
            Parcel parcel = Parcel.obtain();
            parcel.writeParcelable(annotation, 0);
            parcel.setDataPosition(0);
            AnnotationMode back = parcel.readParcelable(AnnotationMode.class.getClassLoader());
            // The parcel is recycled only after the restored copy has been read out of it.
            parcel.recycle();
            System.out.println("restored " + back);
        }
    }
}
