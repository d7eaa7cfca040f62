/*
 * Draws a w by h rectangle of an image at (sx, sy) by clipping to that rectangle and offsetting
 * the whole image, then restores the caller's clip.
 */
package com.renrolia.games.common.nokia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Painter {
	public static void drawClipped(Object g, Object texture,
			int text_x, int text_y, int sx, int sy, int w, int h) {
		Graphics _g = (Graphics) g;
		Image _texture = (Image) texture;

		int old_clip_x = _g.getClipX();
		int old_clip_y = _g.getClipY();
		int old_clip_w = _g.getClipWidth();
		int old_clip_h = _g.getClipHeight();

		int new_clip_x = sx;
		int new_clip_y = sy;
		int new_clip_w = w;
		int new_clip_h = h;

		// Only the right and bottom edges are trimmed to the old clip; the left and top stay at sx
		// and sy.
		if ((old_clip_x + old_clip_w) < (sx + w)) {
			new_clip_w = (old_clip_x + old_clip_w) - sx;
		}

		if ((old_clip_y + old_clip_h) < (sy + h)) {
			new_clip_h = (old_clip_y + old_clip_h) - sy;
		}

		_g.setClip(new_clip_x, new_clip_y, new_clip_w, new_clip_h);
		_g.clipRect(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);

		// Pixel (text_x, text_y) of the texture lands on (sx, sy); for source (32, 0) and target
		// (10, 10) the image is drawn at (-22, 10).
		_g.drawImage(_texture, sx - text_x, sy - text_y, Graphics.LEFT
				| Graphics.TOP);

		_g.setClip(old_clip_x, old_clip_y, old_clip_w, old_clip_h);
		_g.clipRect(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
	}
}
