import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * CEL イメージ: ヘッダのない旧形式と KiSS/GS 形式 (4, 8, 32 ビット)
 */
public class CellImage {

	int		width, height, xoffset, yoffset, bitcount ;

	// 4, 8 ビット: 1 ピクセル 1 バイトのパレット番号
	byte[]	bpixels ;

	// 32 ビット: ARGB
	int[]	pixels ;

	private static int getShortLH(byte[] buf, int off) {
		// Unsigned 16 bits, low byte first: bytes 3, 0 give 3.
		return (Kiss.ubyte(buf[off + 1]) << 8) | Kiss.ubyte(buf[off]) ;
	}

	/**
	 * CEL を読み込みます
	 * @param in 入力ストリーム
	 */
	public void init(InputStream in) throws IOException {
		DataInputStream dis = new DataInputStream(in) ;
		byte[] buf = new byte[32] ;
		try {
			dis.readFully(buf, 0, 4) ;
			// The old headerless form is always 4 bits, with only width and height in its first
			// four bytes.
			bitcount = 4 ;
			// "KiSS" ヘッダ
			if ((buf[0] == 'K') && (buf[1] == 'i') && (buf[2] == 'S') && (buf[3] == 'S')) {
				dis.readFully(buf, 4, 28) ;
				bitcount = buf[5] ;
				// Byte 4 must be 0x20 or 0x21 and the depth 4, 8 or 32; anything else is rejected.
				if (((buf[4] != 0x20) && (buf[4] != 0x21)) ||
						((bitcount != 4) && (bitcount != 8) && (bitcount != 32)))
					throw new CellException("not a cel.") ;
				width = getShortLH(buf, 8) ;
				height = getShortLH(buf, 10) ;
				xoffset = getShortLH(buf, 12) ;
				yoffset = getShortLH(buf, 14) ;
			}
			else {
				width = getShortLH(buf, 0) ;
				height = getShortLH(buf, 2) ;
			}
			// 1 行のバイト数: 4 ビットは 1 バイト単位に詰める
			byte[] row = new byte[(width * bitcount + 7) / 8] ;
			if (bitcount == 32) pixels = new int[width * height] ;
			else bpixels = new byte[width * height] ;
			for (int y = 0 ;y < height ;++y) {
				dis.readFully(row) ;
				for (int x = 0 ;x < width ;++x) {
					int i = x + y * width ;
					// 32 bits are stored B, G, R, A and become one ARGB int; at 4 bits the even x
					// is the high nibble.
					if (bitcount == 32)
						pixels[i] = (Kiss.ubyte(row[x * 4 + 3]) << 24) |
								(Kiss.ubyte(row[x * 4 + 2]) << 16) |
								(Kiss.ubyte(row[x * 4 + 1]) << 8) | Kiss.ubyte(row[x * 4]) ;
					else if (bitcount == 8)
						bpixels[i] = row[x] ;
					else
						bpixels[i] = (byte)((row[x / 2] >> ((x % 2 == 0) ? 4 : 0)) & 0xF) ;
				}
			}
		}
		catch (EOFException e) {
			// readFully hits the end before all rows are read.
			throw new CellException("truncated.") ;
		}
	}

	/**
	 * 領域 minX..maxX, minY..maxY にセルを描きます
	 * @param dst 領域の画素 (1 行 maxX - minX 画素)
	 * @param x 物体の X 座標
	 * @param y 物体の Y 座標
	 * @param r パレットの赤 (4, 8 ビット)
	 * @param g パレットの緑
	 * @param b パレットの青
	 * @param transparency 0 (不透明) .. 255 (透明)
	 */
	public void draw(int[] dst, int x, int y, int minX, int minY, int maxX, int maxY,
			int[] r, int[] g, int[] b, int transparency) {
		x += xoffset ;
		y += yoffset ;
		int stride = maxX - minX ;
		for (int py = Math.max(y, minY) ;py < Math.min(y + height, maxY) ;++py) {
			for (int px = Math.max(x, minX) ;px < Math.min(x + width, maxX) ;++px) {
				int i = (px - x) + (py - y) * width ;
				int c, a ;
				if (bitcount == 32) {
					c = pixels[i] ;
					a = c >>> 24 ;
				}
				else {
					// Masked so indexes 128..255 stay positive; index 0 is never looked up.
					int n = bpixels[i] & 0xFF ;
					// パレット番号 0 は透明
					if (n == 0) continue ;
					c = (r[n] << 16) | (g[n] << 8) | b[n] ;
					a = 255 ;
				}
				// Transparency scales alpha: 255 at transparency 153 gives 102, about 40 % opaque.
				a = a * (255 - transparency) / 255 ;
				if (a == 0) continue ;
				int d = (py - minY) * stride + (px - minX) ;
				// Each component is mixed separately and the result is always opaque.
				dst[d] = 0xFF000000 | blend(c, dst[d], a, 16) | blend(c, dst[d], a, 8) |
						blend(c, dst[d], a, 0) ;
			}
		}
	}

	// 一成分を a/255 の割合で重ねます
	private static int blend(int c, int d, int a, int shift) {
		return ((((c >> shift) & 0xFF) * a + ((d >> shift) & 0xFF) * (255 - a)) / 255) << shift ;
	}
}
