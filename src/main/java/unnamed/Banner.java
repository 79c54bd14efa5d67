/*
 * Holds a banner image, optionally its encoded bytes, its height and a visibility flag, plus a
 * link that openUrl passes to the platform. setImageData decodes the bytes into the image, and
 * setImage records that image's height, so getHeight returns zero until an image has been set.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Image;

public final class Banner {
	private Image image;
	private byte[] imageData;
	private int height;
	private boolean visible;
	private String url = "http://vendor.example";

	public final Image getImage() {
		return this.image;
	}

	public final int getHeight() {
		return this.height;
	}

	public final boolean isVisible() {
		return this.visible;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	final void setUrl(String url) {
		this.url = url;
	}

	final String getUrl() {
		return this.url;
	}

	public final void openUrl() {
		// A null or empty url does nothing, and a ConnectionNotFoundException from the platform
		// request is ignored.
		if(this.url != null && this.url.length() != 0) {
			try {
				IMLoader.getInstance().platformRequest(this.url);
			} catch (ConnectionNotFoundException e) {
			}

		}
	}

	final byte[] getImageData() {
		return this.imageData;
	}

	public final void setImage(Image image) {
		this.image = image;
		this.height = image.getHeight();
	}

	public final void setImageData(byte[] data) {
		this.imageData = data;
		this.setImage(Image.createImage(data, 0, data.length));
	}
}
