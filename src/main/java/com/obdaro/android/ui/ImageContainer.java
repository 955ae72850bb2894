/*
 * Serializable description of one image source: a local file path, a remote URL or a fallback
 * drawable. displayImage checks them in that order, sets the view's scale type and hands files and
 * URLs to Universal Image Loader. The factories use the default home drawable as fallback with
 * CENTER_CROP.
 */
package com.obdaro.android.ui;

import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.obdaro.android.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.Serializable;

public class ImageContainer implements Serializable
{
    /**
     * Fixed so that serialized instances keep matching this class.
     */
    private static final long serialVersionUID = 5021081009688138290L;

    private final String filePath;
    private final String imageUrl;
    private final int fallbackResource;
    private ScaleType scaleType;

    public static ImageContainer createFile(String photoPath) {
        return new ImageContainer(photoPath, null, R.drawable.list_default_home, ScaleType.CENTER_CROP);
    }

    public static ImageContainer createRemote(String iImageUrl) {
        return new ImageContainer(null, iImageUrl, R.drawable.list_default_home, ScaleType.CENTER_CROP);
    }

    public ImageContainer(String photoPath, String iImageUrl, int iFallbackResource, ScaleType iScaleType)
    {
        filePath = photoPath;
        imageUrl = iImageUrl;
        fallbackResource = iFallbackResource;
        this.scaleType = iScaleType;
    }

    public void displayImage(ImageView view, ImageLoader imageLoader, ImageLoadingListener listener)
    {
        if(isLocalFile())
        {
            view.setScaleType(scaleType);
            String path = "file://" + filePath;

            String pathToUse = path;
            if(filePath.indexOf(":") != -1)
            {
                pathToUse = filePath;
            }

            imageLoader.displayImage(pathToUse, view, listener);

        }
        else if(imageUrl != null)
        {
            if(view != null)
            {
                view.setScaleType(scaleType);
            }
            imageLoader.displayImage(imageUrl, view, listener);

        }
        else if(view != null)
        {
            // The fallback drawable always uses CENTER_INSIDE, whatever scaleType holds.
            view.setScaleType(ScaleType.CENTER_INSIDE);
            view.setImageResource(fallbackResource);
        }
    }

    public boolean isLocalFile() {
        return filePath != null;
    }

    @Override
    public String toString() {
        return isLocalFile() ? filePath : (imageUrl != null ? imageUrl : "fallback resource");
    }

    public void setScaleType(ScaleType scaleType)
    {
        this.scaleType = scaleType;
    }

}
