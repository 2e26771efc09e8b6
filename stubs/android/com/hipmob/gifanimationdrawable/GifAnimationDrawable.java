/*
 * Stand-in for hipmob's GifAnimationDrawable, which no registry serves: an AnimationDrawable made
 * of a GIF's frames. It walks the GIF's blocks itself, has the platform's BitmapFactory decode each
 * frame (cut out as a one-frame GIF), lays each frame over the picture left by the previous one as
 * the GIF's disposal methods say, and plays them with the GIF's delays, looping. A stream that
 * holds no GIF throws an IOException.
 */
package com.hipmob.gifanimationdrawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GifAnimationDrawable extends AnimationDrawable {

	/** Frames with no delay, or one under 20 ms, show for this long, as browsers do. */
	private static final int DEFAULT_DELAY_MS = 100;

	private static final int DISPOSE_TO_BACKGROUND = 2;
	private static final int DISPOSE_TO_PREVIOUS = 3;

	/**
	 * Reads the whole GIF from the stream and closes it.
	 *
	 * @param start whether to start the animation at once (else the caller calls start())
	 */
	public GifAnimationDrawable(InputStream stream, boolean start) throws IOException {
		try {
			decode(ByteBuffer.wrap(readAll(stream)).order(ByteOrder.LITTLE_ENDIAN));
		} catch (RuntimeException e) {
			throw new IOException("Broken GIF", e);
		} finally {
			stream.close();
		}
		setOneShot(getNumberOfFrames() < 2);
		if (start) {
			start();
		}
	}

	private void decode(ByteBuffer gif) throws IOException {
		byte[] signature = new byte[6];
		gif.get(signature);
		String version = new String(signature, "US-ASCII");
		if (!version.equals("GIF87a") && !version.equals("GIF89a")) {
			throw new IOException("Not a GIF");
		}
		int width = gif.getShort() & 0xFFFF;
		int height = gif.getShort() & 0xFFFF;
		int flags = gif.get() & 0xFF;
		gif.position(13 + colorTableSize(flags));
		byte[] header = new byte[gif.position()];
		System.arraycopy(gif.array(), 0, header, 0, header.length);

		byte[] control = null;
		Bitmap base = null;
		while (true) {
			int block = gif.get() & 0xFF;
			if (block == 0x3B) {
				break;
			} else if (block == 0x21) {
				int start = gif.position() - 1;
				int label = gif.get() & 0xFF;
				skipSubBlocks(gif);
				if (label == 0xF9) {
					control = new byte[gif.position() - start];
					System.arraycopy(gif.array(), start, control, 0, control.length);
				}
			} else if (block == 0x2C) {
				int start = gif.position() - 1;
				int left = gif.getShort() & 0xFFFF;
				int top = gif.getShort() & 0xFFFF;
				int frameWidth = gif.getShort() & 0xFFFF;
				int frameHeight = gif.getShort() & 0xFFFF;
				gif.position(gif.position() + 1 + colorTableSize(gif.get(gif.position()) & 0xFF));
				gif.get(); // LZW minimum code size
				skipSubBlocks(gif);

				Bitmap frame = decodeFrame(header, control, gif.array(), start, gif.position(),
						frameWidth, frameHeight);
				frame.setDensity(Bitmap.DENSITY_NONE);
				Bitmap picture = base != null ? base.copy(Bitmap.Config.ARGB_8888, true)
						: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				new Canvas(picture).drawBitmap(frame, left, top, null);
				addFrame(new BitmapDrawable(Resources.getSystem(), picture), delayMs(control));

				int disposal = control != null ? (control[3] >> 2) & 7 : 0;
				if (disposal == DISPOSE_TO_BACKGROUND) {
					base = picture.copy(Bitmap.Config.ARGB_8888, true);
					Canvas canvas = new Canvas(base);
					canvas.clipRect(left, top, left + frameWidth, top + frameHeight);
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				} else if (disposal != DISPOSE_TO_PREVIOUS) {
					base = picture;
				}
				control = null;
			} else {
				throw new IOException("Bad GIF block " + block);
			}
		}
		if (getNumberOfFrames() == 0) {
			throw new IOException("GIF without frames");
		}
	}

	/**
	 * Decodes one frame as a GIF of its own: the header with the frame's size as the screen size,
	 * the frame's graphic control extension, its image block placed at 0,0, and the trailer.
	 */
	private static Bitmap decodeFrame(byte[] header, byte[] control, byte[] gif, int start, int end,
			int frameWidth, int frameHeight) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header);
		if (control != null) {
			out.write(control);
		}
		out.write(gif, start, end - start);
		out.write(0x3B);
		byte[] single = out.toByteArray();
		ByteBuffer edit = ByteBuffer.wrap(single).order(ByteOrder.LITTLE_ENDIAN);
		edit.putShort(6, (short) frameWidth).putShort(8, (short) frameHeight);
		int image = header.length + (control != null ? control.length : 0);
		edit.putShort(image + 1, (short) 0).putShort(image + 3, (short) 0);

		Bitmap frame = BitmapFactory.decodeByteArray(single, 0, single.length);
		if (frame == null) {
			throw new IOException("Undecodable GIF frame");
		}
		return frame;
	}

	private static int delayMs(byte[] control) {
		int delay = control != null ? ((control[4] & 0xFF) | (control[5] & 0xFF) << 8) * 10 : 0;
		return delay < 20 ? DEFAULT_DELAY_MS : delay;
	}

	private static int colorTableSize(int flags) {
		return (flags & 0x80) != 0 ? 3 << ((flags & 7) + 1) : 0;
	}

	private static void skipSubBlocks(ByteBuffer gif) {
		int size;
		while ((size = gif.get() & 0xFF) != 0) {
			gif.position(gif.position() + size);
		}
	}

	private static byte[] readAll(InputStream stream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = stream.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}
}
