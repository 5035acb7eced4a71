package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the app engine's module base class: the members the modules call, nothing more.
 * fs:// paths live under the folder named by the system property "fs", else under the app's files
 * folder; feature values come from assets/widget/config.xml.
 */
public abstract class UZModule {
    protected Context mContext;
    private final UZWebView mWebView;

    public UZModule(UZWebView webView) {
        mWebView = webView;
        mContext = webView.getActivity();
    }

    public Context getContext() {
        return mContext;
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        mWebView.startActivityForResult(this, intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public String makeRealPath(String path) {
        if (path == null || !path.startsWith("fs://")) {
            return path;
        }
        // The fs system property is this stub's own switch, and the app engine itself does not
        // read it.
        String root = System.getProperty("fs", new File(mContext.getFilesDir(), "fs").getPath());
        return new File(root, path.substring("fs://".length())).getAbsolutePath();
    }

    public String getFeatureValue(String feature, String name) {
        try (InputStream in = mContext.getAssets().open("widget/config.xml")) {
            NodeList features = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("feature");
            for (int i = 0; i < features.getLength(); i++) {
                Element f = (Element) features.item(i);
                if (!feature.equals(f.getAttribute("name"))) {
                    continue;
                }
                NodeList params = f.getElementsByTagName("param");
                for (int j = 0; j < params.getLength(); j++) {
                    Element p = (Element) params.item(j);
                    if (name.equals(p.getAttribute("name"))) {
                        return p.getAttribute("value");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
