/*
 * Runs a Kiss applet inside a real AWT Frame whose stub serves files from a temporary folder.
 * Helpers build cel, palette and LZH bytes, write a set to disk, start the applet and wait until
 * its first_map flag clears, then post old-style events and read pixels from the off-screen image
 * on the event thread. The tests cover palette colours, dragging and its limits, fix counts, set
 * and palette switching, the comment box and loading from archives.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;
import jp.gr.java_conf.dangan.util.lha.LhaHeader;
import jp.gr.java_conf.dangan.util.lha.LhaOutputStream;
import org.junit.After;
import org.junit.Test;

/**
 * Kiss を Frame の中で実際に動かすテスト (Xvfb の下で)
 */
public class KissTest {

	/**
	 * A 200 by 100 map with three 10 by 10 cels, marks 0, 1 and 2, fix 0, 5 and 99, in sets 0 and
	 * 1; set 0 places them at (10,30), (40,30) and (70,30), and set 1 moves only #0, to (10,60).
	 */
	static final String CNF = "(200,100)\n%pal.kcf\n"
			+ "#0 free.cel *0 :0 1 ;free\n"
			+ "#1.5 fixed.cel *0 :0 1 ;hello\n"
			+ "#2.99 nail.cel *0 :0 1\n"
			+ "$0 10,30 40,30 70,30\n$0 10,60 40,30 70,30\n" ;

	Frame frame ;
	Kiss kiss ;

	/** 4 ビット CEL (bits 4) か 32 ビット CEL, 旧形式は header = false */
	static byte[] cel(boolean header, int bits, int w, int h, int ox, int oy, int value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream() ;
		if (header) {
			out.writeBytes(new byte[] { 'K', 'i', 'S', 'S', 0x20, (byte)bits, 0, 0 }) ;
			out.writeBytes(new byte[] { (byte)w, 0, (byte)h, 0, (byte)ox, 0, (byte)oy, 0 }) ;
			out.writeBytes(new byte[16]) ;
		}
		else
			out.writeBytes(new byte[] { (byte)w, 0, (byte)h, 0 }) ;
		// Rows round up to whole bytes as in CellImage: 10 pixels at 4 bits make 5 bytes.
		int row = (w * bits + 7) / 8 ;
		for (int i = 0 ;i < row * h ;++i)
			out.write(bits == 4 ? value * 17 : bits == 8 ? value : value >> ((i % 4) * 8)) ;
		return out.toByteArray() ;
	}

	/** KiSS 12 ビットパレット: 16 色 2 グループ, 0x0RGB で指定 */
	static byte[] kcf12(int[] group0, int[] group1) {
		ByteArrayOutputStream out = new ByteArrayOutputStream() ;
		// Mark 0x10, 12 bits, 16 colours, 2 groups, then 20 zero bytes to fill the 32-byte header.
		out.writeBytes(new byte[] { 'K', 'i', 'S', 'S', 0x10, 12, 0, 0, 16, 0, 2, 0 }) ;
		out.writeBytes(new byte[20]) ;
		for (int[] group : new int[][] { group0, group1 })
			for (int c = 0 ;c < 16 ;++c) {
				int rgb = (c < group.length) ? group[c] : 0 ;
				// Red and blue nibbles go in the first byte and green in the second, so 0xF00
				// becomes 0xF0, 0x00.
				out.write(((rgb >> 4) & 0xF0) | (rgb & 0xF)) ;
				out.write((rgb >> 4) & 0xF) ;
			}
		return out.toByteArray() ;
	}

	/** テスト用セットのファイル: 名前 -> 内容 */
	static Hashtable set(String cnf) {
		Hashtable files = new Hashtable() ;
		files.put("a.cnf", cnf.getBytes()) ;
		// Group 0 is blue (the background index 0), red, green and white; group 1 starts with
		// black and yellow.
		files.put("pal.kcf", kcf12(new int[] { 0x00F, 0xF00, 0x0F0, 0xFFF }, new int[] { 0x000, 0xFF0 })) ;
		files.put("free.cel", cel(false, 4, 10, 10, 0, 0, 1)) ;
		files.put("fixed.cel", cel(true, 4, 10, 10, 0, 0, 2)) ;
		files.put("nail.cel", cel(false, 4, 10, 10, 0, 0, 3)) ;
		return files ;
	}

	/** LZH 書庫を jlha で作ります */
	static byte[] lzh(Hashtable files, String... names) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream() ;
		LhaOutputStream out = new LhaOutputStream(bytes) ;
		for (String name : names) {
			out.putNextEntry(new LhaHeader(name)) ;
			out.write((byte[])files.get(name)) ;
			out.closeEntry() ;
		}
		out.close() ;
		return bytes.toByteArray() ;
	}

	/** ファイルを一時フォルダに書き出します */
	static File write(Hashtable files) throws Exception {
		File dir = Files.createTempDirectory("kiss").toFile() ;
		for (Object name : files.keySet())
			Files.write(new File(dir, (String)name).toPath(), (byte[])files.get(name)) ;
		return dir ;
	}

	/** アプレットを Frame に入れて起動し、最初の map が出るまで待ちます */
	Kiss start(final Kiss k, final File dir, final String... params) throws Exception {
		// The document base is the temporary folder, so set files resolve there; params alternate
		// name and value.
		k.setStub(new AppletStub() {
			public boolean isActive() { return true ; }
			public URL getDocumentBase() {
				try { return dir.toURI().toURL() ; } catch (Exception e) { throw new RuntimeException(e) ; }
			}
			public URL getCodeBase() { return getDocumentBase() ; }
			public String getParameter(String name) {
				for (int i = 0 ;i < params.length ;i += 2)
					if (params[i].equals(name)) return params[i + 1] ;
				return null ;
			}
			public AppletContext getAppletContext() { return null ; }
			public void appletResize(int w, int h) {}
		}) ;
		frame = new Frame() ;
		frame.setLayout(null) ;
		frame.add(k) ;
		k.setBounds(0, 0, 200, 100) ;
		frame.setSize(300, 200) ;
		frame.setVisible(true) ;
		kiss = k ;
		k.init() ;
		Field firstMap = Kiss.class.getDeclaredField("first_map") ;
		firstMap.setAccessible(true) ;
		// Polls up to 200 times at 50 ms, repainting once initialized is set, and reads first_map
		// by reflection.
		for (int i = 0 ;(i < 200) && ((Boolean)firstMap.get(k)).booleanValue() ;++i) {
			Thread.sleep(50) ;
			if (k.initialized) k.repaint() ;
		}
		assertFalse("first map shown", ((Boolean)firstMap.get(k)).booleanValue()) ;
		return k ;
	}

	Kiss start(String cnf) throws Exception {
		return start(new Kiss(), write(set(cnf)), "cnf_name", "a.cnf") ;
	}

	/** 旧形式のイベントをイベントスレッドで送ります */
	static void post(final Kiss k, final int id, final int x, final int y, final int key, final int mods)
			throws Exception {
		// invokeAndWait returns only after postEvent has handled the event, so the next check sees
		// its result.
		EventQueue.invokeAndWait(() -> k.postEvent(new Event(k, 0, id, x, y, key, mods))) ;
	}

	static void drag(Kiss k, int x0, int y0, int x1, int y1) throws Exception {
		post(k, Event.MOUSE_DOWN, x0, y0, 0, 0) ;
		post(k, Event.MOUSE_DRAG, x1, y1, 0, 0) ;
		// The last drag step and the release are at y1 + 1, so dragging from (15,35) to (25,44)
		// moves #0 from (10,30) to (20,40).
		post(k, Event.MOUSE_DRAG, x1, y1 + 1, 0, 0) ;
		post(k, Event.MOUSE_UP, x1, y1 + 1, 0, 0) ;
	}

	static int rgb(Kiss k, int x, int y) throws Exception {
		final int[] c = new int[1] ;
		EventQueue.invokeAndWait(() -> c[0] = ((BufferedImage)k.offimage).getRGB(x, y)) ;
		return c[0] ;
	}

	static Point pos(Kiss k, int mark) {
		return (Point)k.sets[k.cset].elementAt(mark) ;
	}

	@After
	public void close() {
		if (kiss != null) kiss.destroy() ;
		if (frame != null) frame.dispose() ;
	}

	@Test
	public void opensSetWithPaletteColoursAndBackground() throws Exception {
		Kiss k = start(CNF) ;
		// Background blue, then free.cel red, fixed.cel green and nail.cel white.
		assertEquals(0xFF0000FF, rgb(k, 5, 90)) ;
		assertEquals(0xFFFF0000, rgb(k, 15, 35)) ;
		assertEquals(0xFF00FF00, rgb(k, 45, 35)) ;
		assertEquals(0xFFFFFFFF, rgb(k, 75, 35)) ;
	}

	@Test
	public void dragsAnObject() throws Exception {
		Kiss k = start(CNF) ;
		drag(k, 15, 35, 25, 44) ;
		assertEquals(new Point(20, 40), pos(k, 0)) ;
		assertEquals(0xFFFF0000, rgb(k, 28, 48)) ;
		assertEquals(0xFF0000FF, rgb(k, 12, 32)) ;
		// #0 stops at (190,90), the map size less the 10 by 10 cel.
		drag(k, 25, 44, 600, 300) ;	// far past the map's corner: kept inside it
		assertEquals(new Point(190, 90), pos(k, 0)) ;
		assertEquals(0xFFFF0000, rgb(k, 195, 95)) ;
	}

	@Test
	public void fixedObjectSnapsBackUntilItsFixWearsOff() throws Exception {
		Kiss k = start(CNF) ;
		drag(k, 75, 35, 75, 45) ;	// nailed: never caught
		assertEquals(new Point(70, 30), pos(k, 2)) ;
		drag(k, 45, 35, 45, 45) ;	// fix 5 -> 3
		assertEquals(new Point(40, 30), pos(k, 1)) ;
		drag(k, 45, 35, 45, 45) ;	// 3 -> 1
		assertEquals(new Point(40, 30), pos(k, 1)) ;
		drag(k, 45, 35, 45, 45) ;	// 1 -> 0: free
		// Once the fix reaches 0 the drag applies: 30 + 11 = 41, because the release is one pixel
		// lower.
		assertEquals(new Point(40, 41), pos(k, 1)) ;
	}

	@Test
	public void digitKeysAndSetBoxesSwitchSets() throws Exception {
		Kiss k = start(CNF) ;
		post(k, Event.KEY_PRESS, 0, 0, '1', 0) ;
		assertEquals(1, k.cset) ;
		assertEquals(0xFFFF0000, rgb(k, 15, 65)) ;
		assertEquals(0xFF0000FF, rgb(k, 15, 35)) ;
		post(k, Event.MOUSE_DOWN, 103, 5, 0, 0) ;	// set box 0
		assertEquals(0, k.cset) ;
		assertEquals(0xFFFF0000, rgb(k, 15, 35)) ;
	}

	@Test
	public void altKeysAndPaletteBoxesSwitchPaletteGroups() throws Exception {
		Kiss k = start(CNF) ;
		// Alt+1 picks palette group 1: index 0 turns black and free.cel's index 1 yellow, while
		// the set stays 0.
		post(k, Event.KEY_PRESS, 0, 0, '1', Event.ALT_MASK) ;
		assertEquals(0, k.cset) ;
		assertEquals(0xFF000000, rgb(k, 5, 90)) ;
		assertEquals(0xFFFFFF00, rgb(k, 15, 35)) ;
		close() ;
		// with one set the palette boxes still work
		k = start(CNF.replace(":0 1", ":0")) ;
		post(k, Event.MOUSE_DOWN, 113, 15, 0, 0) ;	// palette box 1
		assertEquals(1, k.curcol) ;
		assertEquals(0xFF000000, rgb(k, 5, 90)) ;
	}

	@Test
	public void ctrlClickShowsTheComment() throws Exception {
		Kiss k = start(CNF) ;
		post(k, Event.MOUSE_DOWN, 45, 35, 0, Event.CTRL_MASK) ;
		// The Ctrl-click draws fixed.cel's comment box, whose gray border is at (45,51), and
		// leaves the object where it was.
		assertEquals(0xFF808080, rgb(k, 45, 51)) ;	// the comment box's border
		assertEquals(new Point(40, 30), pos(k, 1)) ;
	}

	@Test
	public void opensASetOutOfArchives() throws Exception {
		// #3 names a cel found neither in the folder nor in an archive; loading goes on after
		// "gone.cel: not found." is printed.
		Hashtable files = set(CNF + "#3 gone.cel :0 1\n") ;
		files.put("a.lzh", lzh(files, "a.cnf")) ;
		files.put("b.lzh", lzh(files, "pal.kcf", "free.cel", "fixed.cel", "nail.cel")) ;
		File dir = write(files) ;
		// These three files now exist only inside the archives.
		for (String name : new String[] { "a.cnf", "pal.kcf", "free.cel" })
			new File(dir, name).delete() ;
		PrintStream stdout = System.out ;
		ByteArrayOutputStream printed = new ByteArrayOutputStream() ;
		// The missing-cel message goes to System.out, so that stream is captured here.
		System.setOut(new PrintStream(printed, true)) ;
		try {
			start(new Kiss(), dir, "cnf_name", "a.cnf", "lzh_name", "a.lzh, b.lzh") ;
		}
		finally {
			System.setOut(stdout) ;
		}
		assertTrue(printed.toString().contains("gone.cel: not found.")) ;
		assertEquals(0xFF0000FF, rgb(kiss, 5, 90)) ;
		assertEquals(0xFFFF0000, rgb(kiss, 15, 35)) ;
		close() ;
		// the cnf as a separate file next to an archive of cels
		start(new Kiss(), write(files), "cnf_name", "a.cnf", "lzh_name", "b.lzh") ;
		assertEquals(0xFF00FF00, rgb(kiss, 45, 35)) ;
	}
}
