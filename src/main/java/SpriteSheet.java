import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sheet of frames read from a .hex resource: 1 byte frame count n, n bytes of frame widths, n
 * bytes of frame heights, then a PNG holding the frames side by side from the left, top-aligned.
 */
public final class SpriteSheet {

    // Decoded PNGs by path, so a sheet loaded with several flags is decoded once;
    // GameController.releaseCache() empties it.
    public static final Hashtable      cache = new Hashtable();
    public  Image[]                    images;
    public  byte[]                     frameWidths;
    public  byte[]                     frameHeights;
    public  int                        width;
    public  int                        height;

    /**
     * Flag 32 mirrors each frame left to right and 1024 top to bottom, so both together turn it
     * half round. Other flag bits change nothing.
     */
    public SpriteSheet(final int flags, final String path) {
        final byte[] data = GameController.readResource(path);
        // Masked to read the count unsigned, 0 to 255. Widths and heights below are masked the
        // same way.
        final int count = data[0] & 255;
        this.frameWidths = new byte[count];
        this.frameHeights = new byte[count];
        System.arraycopy(data, 1, this.frameWidths, 0, count);
        System.arraycopy(data, 1 + count, this.frameHeights, 0, count);
        // The key is the path alone, so every flag set shares one decoded PNG and the transform is
        // applied only when frames are cut.
        Image sheet = (Image) SpriteSheet.cache.get(path);
        if (sheet == null) {
            // The PNG starts after the 1 + 2n header bytes: with n = 2 it starts at offset 5 and
            // runs to the end.
            sheet = Image.createImage(data, 1 + count * 2, data.length - 1 - count * 2);
            SpriteSheet.cache.put(path, sheet);
        }
        // TRANS_MIRROR (2) ORed with TRANS_MIRROR_ROT180 (1) gives 3, TRANS_ROT180, which is why
        // both flags turn the frame half round.
        final int transform = ((flags & 32) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE) | ((flags & 1024) != 0 ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
        this.images = new Image[count];
        // Frame i starts at the sum of the earlier widths: widths 2 and 1 put the frames at x 0
        // and 2.
        for (int i = 0, x = 0; i < count; x += this.frameWidths[i++] & 255) {
            this.images[i] = Image.createImage(sheet, x, 0, this.frameWidths[i] & 255, this.frameHeights[i] & 255, transform);
        }
        // The sheet's size is that of frame 0, so a sheet needs at least one frame.
        this.width = this.frameWidths[0] & 255;
        this.height = this.frameHeights[0] & 255;
    }

    /**
     * The level sheet /k<index>.hex.
     */
    public SpriteSheet(final int flags, final int index) {
        this(flags, "/k" + index + ".hex");
    }

    public static final SpriteSheet load(final String path, final int flags) {
        return new SpriteSheet(flags, path);
    }

    public static final SpriteSheet load(final String path) {
        return new SpriteSheet(0, path);
    }

    public static final SpriteSheet loadByIndex(final int index, final int flags) {
        return new SpriteSheet(flags, index);
    }

    public final void drawFrame(final Graphics graphics, final int frame, final int x, final int y) {
        graphics.drawImage(this.images[frame], x, y, Graphics.TOP | Graphics.LEFT);
    }
}
