/*
 * Adapts an AnnotationMode to the clustering library's ClusterItem, taking the position and icon
 * from the annotation's latLng and descriptor on each call. Later setter calls on the annotation
 * therefore show through, and a null descriptor is returned as it is.
 */
package com.uzmap.pkg.uzmodules.uzBMap.mode;

import com.baidu.mapapi.clusterutil.clustering.ClusterItem;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.model.LatLng;

public class MyClusterItem implements ClusterItem {
    private AnnotationMode annotationMode;

    public MyClusterItem(AnnotationMode annotationMode) {
        this.annotationMode = annotationMode;
    }

    public AnnotationMode getAnnotationMode() {
        return annotationMode;
    }

    @Override
    public LatLng getPosition() {
        return annotationMode.getLatLng();
    }

    @Override
    public BitmapDescriptor getBitmapDescriptor() {
        return annotationMode.getDescriptor();
    }
}
