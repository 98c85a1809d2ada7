/*
 * Checks cel decoding in the headerless and KiSS forms, rejection of bad or short data, blending
 * in CellImage.draw, and Kiss.readPalette for both palette forms, using bytes built by
 * KissTest.cel.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.Test;

/**
 * CEL とパレットの各形式, 透明度の合成
 */
public class CellImageTest {

	static CellImage read(byte[] data) throws Exception {
		CellImage img = new CellImage() ;
		img.init(new ByteArrayInputStream(data)) ;
		return img ;
	}

	@Test
	public void readsEveryCelForm() throws Exception {
		// old form, 4 bits, 3 wide: each row padded to 2 bytes
		CellImage img = read(new byte[] { 3, 0, 2, 0, 0x12, 0x30, 0x45, 0x60 }) ;
		assertEquals(4, img.bitcount) ;
		// Nibbles unpack high first: 0x12 gives 1 and 2, 0x30 gives 3, and its low nibble is row
		// padding.
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, img.bpixels) ;
		img = read(KissTest.cel(true, 8, 2, 1, 7, 9, 200)) ;
		assertEquals(8, img.bitcount) ;
		assertEquals(7, img.xoffset) ;
		assertEquals(9, img.yoffset) ;
		assertEquals(200, img.bpixels[1] & 0xFF) ;
		img = read(KissTest.cel(true, 32, 1, 1, 0, 0, 0x80112233)) ;	// b, g, r, a bytes
		assertEquals(0x80112233, img.pixels[0]) ;
	}

	@Test
	public void rejectsDataThatIsNoCel() throws Exception {
		byte[] bad = KissTest.cel(true, 4, 1, 1, 0, 0, 1) ;
		bad[4] = 0x10 ;	// a palette's mark
		try {
			read(bad) ;
			fail() ;
		}
		catch (CellException e) {}
		try {
			// A 4 by 4 headerless cel needs 8 pixel bytes but gets one, so the end of stream is
			// turned into CellException.
			read(new byte[] { 4, 0, 4, 0, 1 }) ;
			fail() ;
		}
		catch (CellException e) {}
	}

	@Test
	public void blendsByTransparencyAndAlpha() throws Exception {
		int[] red = { 0, 255 }, zero = { 0, 0 } ;
		CellImage img = read(KissTest.cel(true, 4, 2, 1, 1, 0, 1)) ;
		int[] dst = { 0xFF0000FF, 0xFF0000FF, 0xFF0000FF, 0xFF0000FF } ;
		img.draw(dst, 0, 0, 0, 0, 4, 1, red, zero, zero, 0) ;
		assertArrayEquals(new int[] { 0xFF0000FF, 0xFFFF0000, 0xFFFF0000, 0xFF0000FF }, dst) ;
		img.draw(dst, 1, 0, 0, 0, 4, 1, zero, zero, zero, 255) ;	// invisible
		assertEquals(0xFFFF0000, dst[2]) ;
		// Transparency 153 leaves alpha 255 * 102 / 255 = 102, so blue over red gives red 255 *
		// 153 / 255 = 0x99 and blue 0x66, while dst[3] stays blue.
		img.draw(dst, 1, 0, 0, 0, 4, 1, zero, zero, red, 153) ;	// 40 % opaque blue
		assertEquals(0xFF990066, dst[2]) ;
		assertEquals(0xFF0000FF, dst[3]) ;
		img = read(KissTest.cel(true, 32, 1, 1, 0, 0, 0x80FFFFFF)) ;	// half alpha white
		dst = new int[] { 0xFF000000 } ;
		img.draw(dst, 0, 0, 0, 0, 1, 1, null, null, null, 0) ;
		// Alpha 0x80 over black gives 255 * 128 / 255 = 128 in each channel.
		assertEquals(0xFF808080, dst[0]) ;
	}

	@Test
	public void readsOldAndKissPalettes() throws Exception {
		Kiss k = new Kiss() ;
		KissPalette pal = new KissPalette() ;
		byte[] old = new byte[320] ;
		// The asserts expect 0xF3, 0x07 to decode as nibbles times 17 (r 255, g 119, b 51), and
		// 320 bytes of 32-byte groups to give ten groups.
		old[0] = (byte)0xF3 ;
		old[1] = 0x07 ;
		old[32] = 0x0F ;	// group 1, colour 0
		k.readPalette(new DataInputStream(new ByteArrayInputStream(old)), pal) ;
		assertEquals(16, pal.colors) ;
		assertEquals(10, k.palcnt) ;
		assertEquals(255, pal.r[0][0]) ;
		assertEquals(119, pal.g[0][0]) ;
		assertEquals(51, pal.b[0][0]) ;
		assertEquals(255, pal.b[1][0]) ;
		byte[] gs = new byte[32 + 6] ;
		// Header with mark 0x10, 24 bits, 2 colours and 1 group; the six bytes after it are two
		// RGB triples, so colour 1 has red 4 and blue 6.
		System.arraycopy(new byte[] { 'K', 'i', 'S', 'S', 0x10, 24, 0, 0, 2, 0, 1, 0 }, 0, gs, 0, 12) ;
		System.arraycopy(new byte[] { 1, 2, 3, 4, 5, 6 }, 0, gs, 32, 6) ;
		k.readPalette(new DataInputStream(new ByteArrayInputStream(gs)), pal) ;
		assertEquals(2, pal.colors) ;
		assertEquals(4, pal.r[0][1]) ;
		assertEquals(6, pal.b[9][1]) ;	// missing groups repeat group 0
	}
}
