// Stand-in for the image picker library com.lzy.imagepicker (ImagePicker 0.6.x, not on Maven Central): its settings holder.
package com.lzy.imagepicker;

import com.lzy.imagepicker.loader.ImageLoader;
import com.lzy.imagepicker.view.CropImageView;

/** The settings the picker screens read (ui.ImageGridActivity, ui.ImagePreviewDelActivity). */
public class ImagePicker {
    private static ImagePicker instance;

    ImageLoader imageLoader;
    /**
     * showCamera, saveRectangle and style are stored but not read by these screens; in the library
     * they add the camera tile and set the crop shape and saved form.
     */
    boolean showCamera = true;
    boolean crop = true;
    boolean saveRectangle = false;
    boolean multiMode = true;
    int selectLimit = 9;
    CropImageView.Style style = CropImageView.Style.RECTANGLE;
    int focusWidth = 280;
    int focusHeight = 280;
    int outPutX = 800;
    int outPutY = 800;

    public static synchronized ImagePicker getInstance() {
        if (instance == null)
            instance = new ImagePicker();
        return instance;
    }

    public ImageLoader getImageLoader() { return imageLoader; }
    public void setImageLoader(ImageLoader imageLoader) { this.imageLoader = imageLoader; }
    public void setShowCamera(boolean showCamera) { this.showCamera = showCamera; }
    public void setCrop(boolean crop) { this.crop = crop; }
    public void setSaveRectangle(boolean saveRectangle) { this.saveRectangle = saveRectangle; }
    public void setMultiMode(boolean multiMode) { this.multiMode = multiMode; }
    public void setSelectLimit(int selectLimit) { this.selectLimit = selectLimit; }
    public void setStyle(CropImageView.Style style) { this.style = style; }
    public void setFocusWidth(int focusWidth) { this.focusWidth = focusWidth; }
    public void setFocusHeight(int focusHeight) { this.focusHeight = focusHeight; }
    public void setOutPutX(int outPutX) { this.outPutX = outPutX; }
    public void setOutPutY(int outPutY) { this.outPutY = outPutY; }
    public boolean isCrop() { return crop; }
    public boolean isMultiMode() { return multiMode; }
    public int getSelectLimit() { return selectLimit; }
    public int getFocusWidth() { return focusWidth; }
    public int getFocusHeight() { return focusHeight; }
    public int getOutPutX() { return outPutX; }
    public int getOutPutY() { return outPutY; }
}
