/*
 * Holds one map annotation: its id, position, head image and page URLs, and head color, plus the
 * map Marker and BitmapDescriptor attached later through setters. Only id, latLng and htmlurl go
 * through the Parcel, in that order. A copy rebuilt from a Parcel therefore has null
 * moduleContext, headcolor, headImgurl, marker and descriptor. MyClusterItem reads the position
 * and descriptor from here when clustering.
 */
package com.uzmap.pkg.uzmodules.uzBMap.mode;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

public class AnnotationMode implements Parcelable {
    private UZModuleContext moduleContext;
    private String id;
    private HeadcolorBean headcolor;
    private LatLng latLng;
    private String headImgurl;
    private String htmlurl;
    private Marker marker;
    private BitmapDescriptor descriptor;

    /**
     * Marker and descriptor start as null until setMarker and setDescriptor are called.
     */
    public AnnotationMode(UZModuleContext moduleContext, String id, HeadcolorBean headcolor, LatLng latLng, String headImgurl, String htmlurl) {
        this.moduleContext = moduleContext;
        this.id = id;
        this.headcolor = headcolor;
        this.latLng = latLng;
        this.headImgurl = headImgurl;
        this.htmlurl = htmlurl;
    }

    /**
     * Reads must follow the order used in writeToParcel: string, parcelable, string.
     */
    protected AnnotationMode(Parcel in) {
        id = in.readString();
        // The LatLng class loader is needed to rebuild the nested parcelable.
        latLng = in.readParcelable(LatLng.class.getClassLoader());
        htmlurl = in.readString();
    }

    /**
     * Android's Parcelable contract needs a public static CREATOR to rebuild instances and arrays.
     */
    public static final Creator<AnnotationMode> CREATOR = new Creator<AnnotationMode>() {
        @Override
        public AnnotationMode createFromParcel(Parcel in) {
            return new AnnotationMode(in);
        }

        @Override
        public AnnotationMode[] newArray(int size) {
            return new AnnotationMode[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public HeadcolorBean getHeadcolor() {
        return headcolor;
    }

    public void setHeadcolor(HeadcolorBean headcolor) {
        this.headcolor = headcolor;
    }

    public UZModuleContext getModuleContext() {
        return moduleContext;
    }

    public void setModuleContext(UZModuleContext moduleContext) {
        this.moduleContext = moduleContext;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public String getHeadImgurl() {
        return headImgurl;
    }

    public void setHeadImgurl(String headImgurl) {
        this.headImgurl = headImgurl;
    }

    public String getHtmlurl() {
        return htmlurl;
    }

    public void setHtmlurl(String htmlurl) {
        this.htmlurl = htmlurl;
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        // The flags passed in are handed on to the nested LatLng write.
        parcel.writeParcelable(latLng, i);
        parcel.writeString(htmlurl);
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public BitmapDescriptor getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(BitmapDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * Three ints for the color channels, each 0 until set. No range is enforced.
     */
    public static class HeadcolorBean {
        private int r;
        private int g;
        private int b;

        public int getR() {
            return r;
        }

        public void setR(int r) {
            this.r = r;
        }

        public int getG() {
            return g;
        }

        public void setG(int g) {
            this.g = g;
        }

        public int getB() {
            return b;
        }

        public void setB(int b) {
            this.b = b;
        }

        @Override
        public String toString() {
            return "HeadcolorBean{" +
                    "r=" + r +
                    ", g=" + g +
                    ", b=" + b +
                    '}';
        }
    }

    @Override
    public String toString() {
        // Includes fields that are not written to the Parcel, so it shows more than a parcelled
        // copy keeps.
        return "AnnotationMode{" +
                "moduleContext=" + moduleContext +
                ", id='" + id + '\'' +
                ", headcolor=" + headcolor +
                ", latLng=" + latLng +
                ", headImgurl=" + headImgurl +
                ", htmlurl='" + htmlurl + '\'' +
                ", marker=" + marker +
                ", descriptor=" + descriptor +
                '}';
    }
}
