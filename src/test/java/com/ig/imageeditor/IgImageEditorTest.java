/*
 * Tests IgImageEditor by building small images in a temporary folder and opening them with the
 * editor. Each test runs one editing call that writes a new file, then reads that file back with
 * ImageIO to check its size, pixels or format. Failures are checked through a non-empty
 * lastErrorDescription or a missing output file, never through exceptions. The helpers all resolve
 * names under the same TemporaryFolder root, so each test can reuse short names such as "out.png".
 */
package com.ig.imageeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IgImageEditorTest {

	/**
	 * JUnit creates this folder before each test and deletes it afterwards, so files written by
	 * one test never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Gives the same path for the same name, so a file written through write can later be opened
	 * or read by name alone.
	 */
	private String path(String name){
		return new File(tmp.getRoot(), name).getPath();
	}

	/**
	 * Fills the whole area with one colour, giving a solid image whose pixels can be compared
	 * exactly.
	 */
	private BufferedImage image(int width, int height, int type, Color color){
		BufferedImage image = new BufferedImage(width, height, type);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		return image;
	}

	private String write(BufferedImage image, String format, String name) throws IOException{
		ImageIO.write(image, format, new File(path(name)));
		return path(name);
	}

	/**
	 * Does not check isOpen, so tests that read properties depend on the open call having
	 * succeeded.
	 */
	private IgImageEditor open(String path){
		IgImageEditor editor = new IgImageEditor();
		editor.open(path);
		return editor;
	}

	private BufferedImage read(String name) throws IOException{
		return ImageIO.read(new File(path(name)));
	}

	// A noisy 24-bit JPEG whose JFIF header says 300 dpi, so that the JPEG quality shows in its size.
	private String jpeg() throws IOException{
		// The fixed seed keeps the noise the same on every run, and noise compresses poorly, so
		// the JPEG quality setting shows up in the file size.
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
		Random random = new Random(1);
		for(int x = 0; x < 64; x++)
			for(int y = 0; y < 48; y++)
				image.setRGB(x, y, random.nextInt());
		String path = write(image, "jpeg", "in.jpg");
		byte[] data = Files.readAllBytes(new File(path).toPath());
		// JFIF APP0: units at byte 13 (1 = dots per inch), then X and Y density, big-endian.
		data[13] = 1;
		// 300 is 0x012C, so shifting right by 8 gives the high byte 1 and the cast keeps the low
		// byte 44.
		data[14] = data[16] = 300 >> 8;
		data[15] = data[17] = (byte)300;
		Files.write(new File(path).toPath(), data);
		return path;
	}

	// A red PNG with a blue pixel at x, y.
	private String marked(int width, int height, int x, int y) throws IOException{
		// TYPE_INT_RGB written as PNG is lossless, so the red and blue pixels read back exactly.
		BufferedImage image = image(width, height, BufferedImage.TYPE_INT_RGB, Color.RED);
		image.setRGB(x, y, Color.BLUE.getRGB());
		return write(image, "png", "marked.png");
	}

	@Test
	public void openReadsPropertiesAndClose() throws IOException{
		String path = jpeg();
		IgImageEditor editor = open(path);
		assertTrue(editor.isOpen());
		assertEquals(64, editor.getWidth());
		assertEquals(48, editor.getHeight());
		// The editor is expected to report the format name in upper case even though it was
		// written as "jpeg".
		assertEquals("JPEG", editor.getFormat());
		assertEquals("24 bpp (RGB)", editor.getColor());
		assertEquals(new BigDecimal(300), editor.getHorizontalResolution());
		assertEquals(new BigDecimal(300), editor.getVerticalResolution());
		// getSize is expected to equal the file length on disk, in bytes.
		assertEquals(new File(path).length(), editor.getSize());
		editor.close();
		assertFalse(editor.isOpen());
	}

	@Test
	public void openMissingFileSetsError(){
		IgImageEditor editor = open(path("missing.png"));
		assertFalse(editor.isOpen());
		assertNotEquals("", editor.lastErrorDescription());
		editor.close();
	}

	@Test
	public void resizeWritesNewSizeInSourceFormat() throws IOException{
		IgImageEditor editor = open(jpeg());
		// Height comes before width, so 20, 30 gives a picture 30 wide and 20 high. The output
		// name has no extension, yet the result is still JPEG, so the format follows the source.
		editor.resize(20, 30, path("out"));
		IgImageEditor out = open(path("out"));
		assertEquals("JPEG", out.getFormat());
		assertEquals(30, out.getWidth());
		assertEquals(20, out.getHeight());

		// A smaller copy written over a file keeps none of its old bytes.
		editor.resize(2, 3, path("out"));
		editor.resize(2, 3, path("new"));
		assertEquals(new File(path("new")).length(), new File(path("out")).length());

		// ImageIO reads a grey PNG with alpha as TYPE_CUSTOM.
		ColorModel grey = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
		editor = open(write(new BufferedImage(grey, grey.createCompatibleWritableRaster(6, 4), false, null), "png", "grey.png"));
		editor.resize(2, 3, path("grey-out.png"));
		// Only the width is checked; the point is that resizing works from a TYPE_CUSTOM source.
		assertEquals(3, read("grey-out.png").getWidth());
	}

	@Test
	public void cropTakesRectangleAndRejectsOneOutside() throws IOException{
		IgImageEditor editor = open(marked(10, 8, 3, 2));
		// Arguments are x 3, y 2, height 4, width 5, so the blue pixel at (3, 2) lands at (0, 0)
		// of the crop.
		editor.crop(3, 2, 4, 5, path("out.png"));
		BufferedImage out = read("out.png");
		assertEquals(5, out.getWidth());
		assertEquals(4, out.getHeight());
		assertEquals(Color.BLUE.getRGB(), out.getRGB(0, 0));
		assertEquals(Color.RED.getRGB(), out.getRGB(1, 0));

		// x 8 plus width 5 reaches 13, past the width of 10, so no file is written and an error is
		// set.
		editor.crop(8, 0, 4, 5, path("outside.png"));
		assertFalse(new File(path("outside.png")).exists());
		assertNotEquals("", editor.lastErrorDescription());
	}

	@Test
	public void rotateFlipTurnsClockwiseAndMirrors() throws IOException{
		IgImageEditor editor = open(marked(4, 2, 0, 0));
		// A 4x2 image turned 90 degrees clockwise becomes 2x4, and its top-left corner moves to
		// the top-right, (1, 0).
		editor.rotateFlip(90, false, false, path("turned.png"));
		BufferedImage turned = read("turned.png");
		assertEquals(2, turned.getWidth());
		assertEquals(4, turned.getHeight());
		assertEquals(Color.BLUE.getRGB(), turned.getRGB(1, 0));

		// The first flag mirrors left to right, so (0, 0) moves to (3, 0) on the 4-wide image.
		editor.rotateFlip(0, true, false, path("mirrored.png"));
		BufferedImage mirrored = read("mirrored.png");
		assertEquals(Color.BLUE.getRGB(), mirrored.getRGB(3, 0));
		assertEquals(Color.RED.getRGB(), mirrored.getRGB(0, 0));
	}

	@Test
	public void roundedCornerPaintsOpaqueBackgroundWithAndWithoutAlpha() throws IOException{
		// getRGB includes alpha, so the corners must come out fully opaque blue even when the
		// source has an alpha channel.
		for(int type : new int[] {BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_INT_ARGB}){
			IgImageEditor editor = open(write(image(40, 30, type, Color.GREEN), "png", "in.png"));
			// With radius 10, the extreme corners (0, 0) and (39, 29) fall outside the arcs, while
			// the centre (20, 15) keeps the source colour.
			editor.roundedCorner(10, "#0000FF", path("out.png"));
			BufferedImage out = read("out.png");
			assertEquals(Color.BLUE.getRGB(), out.getRGB(0, 0));
			assertEquals(Color.BLUE.getRGB(), out.getRGB(39, 29));
			assertEquals(Color.GREEN.getRGB(), out.getRGB(20, 15));
		}
	}

	@Test
	public void formatConvertsAndQualitySetsJpegSize() throws IOException{
		IgImageEditor editor = open(jpeg());
		editor.format("png", 0, path("out.png"));
		assertEquals("PNG", open(path("out.png")).getFormat());
		editor.format("none", 85, path("out.none"));
		// An unknown format name yields this exact message.
		assertEquals("No writer for format none", editor.lastErrorDescription());

		editor.format("JPEG", 90, path("high.jpg"));
		editor.format("JPEG", 10, path("low.jpg"));
		// On the noisy image, quality 10 must give a smaller file than quality 90.
		assertTrue(new File(path("low.jpg")).length() < new File(path("high.jpg")).length());

		editor.resize(48, 64, path("default.jpg"));
		// The quality set here also applies to later resize calls, which are compared against the
		// earlier default output.
		editor.setQuality(10);
		editor.resize(48, 64, path("set.jpg"));
		assertTrue(new File(path("set.jpg")).length() < new File(path("default.jpg")).length());
	}

	@Test
	public void mergeDrawsImagesOnBackground() throws IOException{
		String green = write(image(4, 3, BufferedImage.TYPE_INT_RGB, Color.GREEN), "png", "green.png");
		String blue = write(image(4, 3, BufferedImage.TYPE_INT_RGB, Color.BLUE), "png", "blue.png");
		// Each element gives an image path and the x, y where it is drawn: green at (10, 5) and
		// blue at (0, 20).
		String images = "<IgImageEditorMergeData xmlns=\"ImageEditor\"><path>" + green + "</path><x>10</x><y>5</y></IgImageEditorMergeData>\n"
				+ "\t<IgImageEditorMergeData xmlns=\"ImageEditor\"><path>" + blue + "</path><x>0</x><y>20</y></IgImageEditorMergeData>";
		IgImageEditor editor = open(green);
		// Height comes before width, so the result is 40 wide and 30 high.
		editor.merge(30, 40, "#FF0000", images, path("out.png"));
		BufferedImage out = read("out.png");
		assertEquals(40, out.getWidth());
		assertEquals(30, out.getHeight());
		assertEquals(Color.RED.getRGB(), out.getRGB(0, 0));
		assertEquals(Color.GREEN.getRGB(), out.getRGB(10, 5));
		// The 4-wide green image covers x 10 to 13, so x 14 is background.
		assertEquals(Color.RED.getRGB(), out.getRGB(14, 5));
		// The 4x3 blue image covers x 0 to 3 and y 20 to 22, so (3, 22) is its bottom-right pixel.
		assertEquals(Color.BLUE.getRGB(), out.getRGB(3, 22));

		editor = open(write(image(4, 3, BufferedImage.TYPE_INT_ARGB, Color.GREEN), "png", "alpha.png"));
		// With an ARGB source and no colour given, the test expects the uncovered corner to have
		// alpha 0, read from the top byte with >>> 24.
		editor.merge(30, 40, "", images, path("clear.png"));
		BufferedImage clear = read("clear.png");
		assertEquals(0, clear.getRGB(0, 0) >>> 24);
		assertEquals(Color.GREEN.getRGB(), clear.getRGB(10, 5));
	}
}
