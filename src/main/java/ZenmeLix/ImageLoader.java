/*
 * Loads images from resources and resamples them to the screen, using a 176 by 220 pixel reference
 * layout. setScreenSize sets the two scale factors that scaleWidth, scaleHeight and
 * loadImageScaled read; before it is called they are zero. Every image loader starts with
 * loadResourceImage, which reads the whole resource, decodes it directly when it starts with the
 * PNG signature and otherwise swaps bytes at both ends first. The scaling loaders then copy the
 * pixels through resampleRgb, which also turns opaque white into transparent. readResourceBytes
 * does the same read and swap but returns the raw bytes.
 */
package ZenmeLix;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import Velrador.GameState;

public class ImageLoader
{
	private static float scaleX;
	private static float scaleY;
	private static int screenWidth;
	private static int screenHeight;

	public static void setScreenSize(int width, int height)
	{
		screenWidth = width;
		screenHeight = height;
		// Ratios to the 176x220 reference, e.g. a 240x320 screen gives scaleX 1.3636 and scaleY
		// 1.4545.
		scaleX = screenWidth / 176f;
		scaleY = screenHeight / 220f;
	}

	public static int scaleWidth(int original)
	{
		// The product is truncated, e.g. 100 on that screen gives 136.
		return (int)(scaleX * original);
	}

	public static int scaleHeight(int original)
	{
		return (int)(scaleY * original);
	}

	public static Image loadImage(String path)
	{
		return loadImageScaled(path, false);
	}

	public static Image loadImageScaled(String path, boolean keepProportions)
	{
		Image image = null;

		try
		{
			image = loadResourceImage(path);

			// Scale image to the display size if needed.
			if ((screenWidth != 176) || (screenHeight != 220))
			{
				int width = image.getWidth();
				int height = image.getHeight();
				float scaleX = ImageLoader.scaleX;
				float scaleY = ImageLoader.scaleY;

				if (keepProportions)
				{
					// Proportional mode uses the smaller factor on both axes so the result fits
					// the screen, e.g. 1.3636 for both on a 240x320 screen.
					if (scaleX < scaleY)
						scaleY = scaleX;
					else
						scaleX = scaleY;
				}

				int []rgb = new int[width * height];
				// Each dimension is truncated separately, e.g. a 20x10 image at 1.3636 becomes
				// 27x13.
				int []scaledRgb = new int[(int)(width * scaleX) * (int)(height * scaleY)];

				image.getRGB(rgb, 0, width, 0, 0, width, height);
				// The same truncated width is the row stride for resampleRgb and the width of the
				// new image, so buffer and image sizes agree.
				image = Image.createRGBImage(resampleRgb(rgb, scaledRgb, width, (int)(width * scaleX)), (int)(width * scaleX), (int)(height * scaleY), true);
				rgb = null;
				scaledRgb = null;
				System.gc();
			}
			else
			{
				// At the reference size each pixel maps to itself, so one array serves as both
				// source and destination and only the white-to-transparent step takes effect.
				int width = image.getWidth();
				int height = image.getHeight();
				int []rgb = new int[width * height];

				image.getRGB(rgb, 0, width, 0, 0, width, height);
				image = Image.createRGBImage(resampleRgb(rgb, rgb, width, width), width, height, true);
				rgb = null;
				System.gc();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return image;
	}

	public static Image loadImageSized(String path, int width, int height)
	{
		Image image = null;

		try
		{
			image = loadResourceImage(path);

			int w = image.getWidth();
			int h = image.getHeight();

			// Resamples to exactly width by height, ignoring the screen scale and the aspect
			// ratio.
			if ((w != width) || (h != height))
			{
				int []rgb = new int[w * h];
				int []scaledRgb = new int[width * height];

				image.getRGB(rgb, 0, w, 0, 0, w, h);
				image = Image.createRGBImage(resampleRgb(rgb, scaledRgb, w, width), width, height, true);
				rgb = null;
				scaledRgb = null;
				System.gc();
			}
			else
			{
				int []rgb = new int[w * h];

				image.getRGB(rgb, 0, w, 0, 0, w, h);
				image = Image.createRGBImage(resampleRgb(rgb, rgb, w, width), width, height, true);
				rgb = null;
				System.gc();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return image;
	}

	// Nearest neighbour resampling; opaque white pixels become transparent.
	public static int[] resampleRgb(int src[], int dst[], int srcWidth, int dstWidth)
	{
		// Heights come from the array lengths, so each array must hold whole rows of its given
		// width.
		int srcHeight = src.length / srcWidth;
		int dstHeight = dst.length / dstWidth;

		for (int x = 0; x < dstWidth; x++)
		{
			for (int y = 0; y < dstHeight; y++)
			{
				// Integer division picks the nearest lower source column, e.g. srcWidth 10, dstWidth
				// 20, x 19 gives 19*9/19 = 9.
				int srcx = x * (srcWidth-1) / Math.max(dstWidth-1, 1);
				int srcy = y * (srcHeight-1) / Math.max(dstHeight-1, 1);

				// Only the exact value 0xffffffff (opaque white) is replaced; near-white pixels
				// are copied unchanged.
				if (src[srcx + srcy*srcWidth] == 0xffffffff)
					dst[x + y*dstWidth] = 0x00ffffff;
				else
					dst[x + y*dstWidth] = src[srcx + srcy*srcWidth];
			}
		}

		return dst;
	}

	public static Image loadResourceImage(String path)
	{
		Image image = null;

		try
		{
			InputStream is = Class.class.getResourceAsStream(path);
			DataInputStream dis = new DataInputStream(is);
			// available() is taken as the full resource length; the loop then reads in chunks of
			// at most 32000 bytes until that many bytes have arrived.
			int length = dis.available();
			byte[] data = new byte[length];
			int bytesToRead = 32000;
			if ( length < bytesToRead ) bytesToRead = length;
			int offset = 0;
			while ( offset < length ) {
				// read may return fewer bytes than asked, so offset advances by the returned count
				// and the chunk shrinks to what remains.
				offset += dis.read( data, offset, bytesToRead );
				if ( (length - offset) < bytesToRead ) bytesToRead = length - offset;
			}

			dis.close();

			try
			{
				// Compares the first four bytes of the PNG signature; any exception here leaves
				// image null and falls through to the swap path.
				if ((data[0] == (byte)0x89) && (data[1] == 'P')  && (data[2] == 'N') && (data[3] == 'G')) {
					image = Image.createImage(data, 0, length);
				}
			}
			catch (Exception ex) {
				image = null;
			}

			// Not a plain PNG: swap the leading and trailing bytes back before decoding.
			if (image == null) {
				int swaps = 0;

				// The swap count depends only on the length, e.g. 150 bytes gives 50 + 150 % 20 =
				// 60, swapping byte k with byte length-1-k for k from 0 to 59.
				if (length < 100) {
					swaps = 10 + (length % 10);
				} else if (length < 200) {
					swaps = 50 + (length % 20);
				} else if (length < 300) {
					swaps = 80 + (length % 20);
				} else {
					swaps = 100 + (length % 50);
				}
				for (int k = 0; k < swaps; k++) {
					byte help = data[k];
					data[k] = data[length - k - 1];
					data[length - k - 1] = help;
				}

				image = Image.createImage( data, 0, length);
			}

			data = null;
			System.gc();
		}
		catch (Exception ioex)
		{
		    GameState.log("Image " + path + " ist nicht verschlüsselt!");
		}

		// Any failure yields a 320x40 image with the path drawn in red, so callers get a visible
		// placeholder rather than null.
		if (image == null) {
		    GameState.log("Image null " + path);
		    image = Image.createImage(320, 40);
		    Graphics g = image.getGraphics();
	        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	        g.setFont(font);
	        g.setColor(0xff, 0x00, 0x00);
	        g.drawString(path, 0, 0, Graphics.LEFT | Graphics.TOP);
		}

		return image;
	}

	public static byte[] readResourceBytes(String path)
	{
		byte [] data = null;

		try
		{
			InputStream is = Class.class.getResourceAsStream(path);
			DataInputStream dis = new DataInputStream(is);
			int length = dis.available();
			data = new byte[length];
			int bytesToRead = 32000;
			if ( length < bytesToRead ) bytesToRead = length;
			int offset = 0;
			while ( offset < length ) {
				offset += dis.read( data, offset, bytesToRead );
				if ( (length - offset) < bytesToRead ) bytesToRead = length - offset;
			}

			dis.close();

			// Set only for the PNG case, in which the bytes are returned unchanged.
			boolean processed = false;

			try {
				if ((data[0] == (byte)0x89) && (data[1] == 'P')  && (data[2] == 'N') && (data[3] == 'G')) {
					processed = true;
				}
			}
			catch (Exception ex) {
			}

			// Not a plain PNG: swap the leading and trailing bytes back.
			if (!processed) {
				int swaps = 0;

				if (length < 100) {
					swaps = 10 + (length % 10);
				} else if (length < 200) {
					swaps = 50 + (length % 20);
				} else if (length < 300) {
					swaps = 80 + (length % 20);
				} else {
					swaps = 100 + (length % 50);
				}
				for (int k = 0; k < swaps; k++) {
					byte help = data[k];
					data[k] = data[length - k - 1];
					data[length - k - 1] = help;
				}
			}
		}
		catch (Exception ex)
		{
		    GameState.log("Image " + path + " ist nicht verschlüsselt!");
		}

		// After a failure the array may be null, or allocated but only partly read or swapped.
		return data;
	}
}
