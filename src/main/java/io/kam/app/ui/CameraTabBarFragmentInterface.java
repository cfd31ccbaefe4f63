/*
 * Button callbacks a fragment implements: take a picture, or open the gallery.
 */
package io.kam.app.ui;

public interface CameraTabBarFragmentInterface {
    public void takePictureButtonClicked();

    public void galleryButtonClicked();
}
