/*
 * Runs a KiSS-style dress-up applet: it reads a configuration text (cnf) and, optionally, LZH
 * archives of cell images and palettes, renders the cells into an offscreen image, and lets the
 * user drag objects grouped by mark. run() executes on its own thread. It loads everything
 * (readInit, then readArchive and/or readConfig, then readTerm), draws once, and then loops
 * posting timer events. Parsing fills cells, pals and sets, where each set is a Vector of Points
 * indexed by mark. readConfigTerm sizes the per-mark arrays, and drawing, hit-testing and dragging
 * all index them by cell.mark, cset and curcol. Subclasses attach event scripts through
 * kissEventHandler, parseEvent, compileEvents and kissEventTimer, which do nothing here.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Kissオブジェクトをapplet化
 */
public class Kiss extends Applet
	implements Runnable , FkissDecl {

	/**
	 * Event id that run() posts on every tick; handleEvent intercepts it and calls kissEventTimer
	 * before super.handleEvent sees it.
	 */
	private static final int TIMER = 12345 ;

	/**
	 * A ";@" line whose text after the "@" starts with this string switches readConfig into event
	 * mode, and later ";@" lines go to parseEvent.
	 */
	private static final String evid = "EventHandler" ;

	// 使用ファイル名
	String	cnf_name, lzh_name, path ;

	// Mark 毎の耐久力と現在値
	int[]	fix ;
	/**
	 * mouseDown refuses to catch a mark whose fix0 total is at least maxFix, while mouseDrag uses
	 * fix0 (capped at 64) to size the stretch allowance.
	 */
	int[]	fix0 ;
	/**
	 * Largest fix of any single cell, or 32767 when no cell has a positive fix.
	 */
	int		maxFix ;

	// セット情報
	Vector[] sets = new Vector[10] ;
	/**
	 * Per-mark extents (width + ofsx, height + ofsy) built by setKissObjectSize; used to clamp
	 * moves and to size redraw rectangles.
	 */
	int[] widths ;
	int[] heights ;
	/**
	 * readConfigInit sets -1 and each '$' line increments it, so indented set lines before the
	 * first '$' are ignored.
	 */
	int nowset = 0 ;

	protected int cset = 0 ;

	// 現在の色
	int curcol ;

	/**
	 * Largest palette-group count seen in any palette, capped at 10; it sizes the palette button
	 * row and bounds curcol in changeSetPal.
	 */
	protected int palcnt ;

	/**
	 * namedPals is keyed by the lower-cased name and truncatedPals by the truncated 8.3 name, both
	 * pointing at the same KissPalette so cnf and archive names meet.
	 */
	Hashtable	namedPals = new Hashtable() ;
	Hashtable	truncatedPals = new Hashtable() ;
	/**
	 * images is keyed by lower-cased file name; truncatedImages holds archive images whose names
	 * exceed 12 characters, under their truncated name.
	 */
	Hashtable	images = new Hashtable() ;
	Hashtable	truncatedImages = new Hashtable() ;
	/**
	 * Kept in cnf order: prepareCells draws from the end so earlier cells land on top, and
	 * cellFromPoint searches from the start so the topmost hit wins.
	 */
	protected Vector cells = new Vector() ;
	/**
	 * Pixel buffer of width*height that prepareCells renders into and drawCells wraps as an Image.
	 */
	CellsProducer producer = new CellsProducer() ;
	/**
	 * Palettes in the order of the "%" lines; cell.palno indexes this Vector, and the same palette
	 * may appear twice if named twice.
	 */
	Vector	pals = new Vector() ;

	// 画面サイズ
	int width ;
	/**
	 * Defaults 448x320 from readConfigInit, replaced by a "(w,h)" line.
	 */
	int height ;
	// 地面イメージと地面gc
	Image offimage ;
	/**
	 * Created in readConfigTerm; every rendering goes here first and paint copies it to the
	 * screen.
	 */
	Graphics offscreen ;

	// マーク最大値
	int maxMark ;

	// つかんでいるセル
	private int pressed_cell = -1 ;

	// 耐久力０以上のつかんでいるセル
	private int catched_cell = -1 ;

	// つかんでいる物体のMark, 座標
	private int		cur_mark ;
	/**
	 * The live Point in sets[cset] for the grabbed mark, so changing it moves the object; null
	 * whenever nothing is being dragged.
	 */
	private Point	cur_pos ;

	// つかんだ時のマウスの座標, つかんだ場所
	private int		catch_x , catch_y ;
	/**
	 * Pointer position minus the object origin at grab time, keeping the grab point under the
	 * pointer while dragging.
	 */
	private int		offsetX , offsetY ;

	protected int	scrdx ;
	protected int	scrdy ;

	/**
	 * ARGB with alpha forced opaque; filled into the render buffer before cells are drawn.
	 */
	private int		bgcolor ;

	// セットの重ね合わせカラー
	private int[]	setColor = new int[10] ;

	// 対応するセットが存在するか
	private boolean[] exist = new boolean[10] ;

	// 有効なセットの数
	int exist_sets ;

	// CNF 読み込み完了後に true
	boolean	initialized ;

	// ステータス情報
	String	curStatus ;
	/**
	 * Baseline used by drawStatus so the text top sits at y 0.
	 */
	int		curStatusAscent ;

	// FMEを実行する
	private boolean		eventDetect ;

	// 初めてMapを描く
	private boolean		first_map = true ;

	/**
	  * スレッドの実行状態
	  */
	private boolean	running ;

	/**
	 * 描画同期用モニタ
	 */
	private Object drawMonitor = new Object() ;

	/**
	 * デバッグモード (true にしないで下さい)
	 */
	protected static final boolean debugMode = false ;

	/**
	 * 診断用
	 */
	protected KissMessage msg = new KissMessage(getClass().getName()) ;

	/**
	 * オフスクリーンイメージの描画位置
	 */
	protected int imgx, imgy ;

	/**
	 * Ensures the configuration is read only once: the first archive entry matching cnf_name,
	 * otherwise the separate file in run().
	 */
	private boolean cnfLoaded ;

	/**
	 * タイマ間隔 (msec)
	 */
	protected int sleepTick = 16 ;

	/**
	 * function領域の色
	 */
	int		funcColor ;

	/**
	 * コメントのフォント
	 */
	private static final Font COMMENT_FONT =
			new Font("DialogInput", Font.PLAIN, 12) ;

	/**
	 * コメントイメージ
	 */
	private Image		commentImage ;

	/**
	 * Top-left of commentImage on the map; set and cleared together with commentImage.
	 */
	private Point		commentPos ;

	/**
	 * Depth of changeSetPal calls, so a handler that changes set or palette again does not trigger
	 * a redraw until the outermost call returns.
	 */
	private int			nest ;

	public Kiss() {
		super();
		// All ten set Vectors exist from the start so processSetInfo can append to any of them.
		for(int i=0;i<10;++i) sets[i] = new Vector();
	}

	/**
	 * イベントを処理します
	 * @param code イベントコード
	 * @param arg イベント引数
	 */
	protected int kissEventHandler(int code, int arg) {
		// The base class reacts to no event code.
		return 0 ;
	}

	/**
	 * スクリプトを処理します
	 * @param line  スクリプト行
	 * @param lineNo 行番号
	 */
	protected int parseEvent(String line, int lineNo) {
		return 0 ;
	}

	/**
	 * イベントスクリプトをコンパイルします
	 */
	protected void compileEvents() {}

	/**
	 * Called from readConfigTerm, only when an EventHandler line was found, right after
	 * compileEvents.
	 */
	protected int kissEventInitialize() {
		return 0 ;
	}

	/**
	 * イベントタイマInvoke
	 */
	protected void kissEventTimer() {}

	/**
	 * イベントタイマの遅延を求めます
	 * @return 遅延タイマ (ms)
	 */
	protected long getSleepTime() {
		// run() sleeps this long between timer events; the base version is a fixed 16 ms.
		return sleepTick ;
	}

	/**
	 * ステータス文字列を描画します
	 */
	public void drawStatus(Graphics g) {
		if (curStatus != null)
			g.drawString(curStatus, 0, curStatusAscent);
	}

	/**
	 * ステータス文字列を設定します
	 */
	public void showStatus(String status) {
		// Identity test: the same String object, or null twice, is a no-op.
		if (curStatus == status) return ;
		Graphics g = getGraphics() ;
		FontMetrics fm = g.getFontMetrics() ;
		int height = fm.getHeight() ;
		// Erases the previous text directly on screen, since paint draws status only before
		// initialization.
		if (curStatus != null)
			g.clearRect(0, 0, fm.stringWidth(curStatus), height) ;
		g.dispose() ;
		this.curStatus = status ;
		this.curStatusAscent = fm.getAscent() ;
		// Only the new text's area is repainted.
		if (curStatus != null)
			repaint(0, 0, fm.stringWidth(status), height) ;
	}

	/**
	 * "(幅,高さ*" 形式の行の処理
	 * @param line 入力行
	 */
	protected void processMapSize(String line) {
		// Parentheses, comma, dot and star are delimiters, so "(448,320)" yields 448 and 320.
		StringTokenizer token = new StringTokenizer(line, " \t\n\r\f(,.*)") ;
		width = Integer.valueOf(token.nextToken()).intValue() ;
		height = Integer.valueOf(token.nextToken()).intValue() ;
		resize(width, height) ;
	}

	public static int ubyte(byte b) {
		// Example: byte -1 becomes 255, byte 5 stays 5.
		return (b >= 0) ? b : (256 + b) ;
	}

	protected int getShortLH(byte[] buffer) {
		// Little-endian: bytes {0x34, 0x12} give 0x1234.
		return (ubyte(buffer[1]) << 8) | ubyte(buffer[0]) ;
	}

	protected int getShortLH(byte[] buffer, int lowoff) {
		return (ubyte(buffer[lowoff + 1]) << 8) |
				ubyte(buffer[lowoff + 0]) ;
	}

	protected int getIntLH(byte[] buffer) {
		// Little-endian 32-bit value, byte 0 being least significant.
		return (ubyte(buffer[3]) << 24) |
				(ubyte(buffer[2]) << 16) |
				(ubyte(buffer[1]) << 8) |
				ubyte(buffer[0]) ;
	}

	protected int getIntLH(byte[] buffer, int lowoff) {
		return (ubyte(buffer[lowoff + 3]) << 24) |
				(ubyte(buffer[lowoff + 2]) << 16) |
				(ubyte(buffer[lowoff + 1]) << 8) |
				ubyte(buffer[lowoff + 0]) ;
	}

	/**
	 * パレットデータを読み込みます。
	 * KFストリームかKCストリームを検出します。
	 * @param stream 入力ストリーム
	 * @param pal    出力先パレット
	 */
	protected void readPalette(DataInputStream stream, KissPalette pal)
			throws IOException {
		int s, c ;
		byte[] buf = new byte[32] ;
		int bufPos = 4 ;
		// Reads 4 bytes to test for a header; without one they stay in buf as the start of the
		// first colour set, which is why bufPos stays 4.
		stream.readFully(buf, 0, bufPos) ;
		byte bits ;
		int colors, sets ;
		// "KiSS" ヘッダ
		if (getIntLH(buf) == 1397975371) {
			// Completes the 32-byte header: bit depth from byte 5, colour count from bytes 8-9,
			// set count from bytes 10-11, capped at 10.
			stream.readFully(buf, bufPos, buf.length - bufPos) ;
			bits = buf[5] ;
			colors = getShortLH(buf, 8) ;
			sets = getShortLH(buf, 10) ;
			if (sets > 10) sets = 10 ;
			bufPos = 0 ;
			// The buffer then holds exactly one colour set: 3 bytes per colour for 24 bits, 2 for
			// 12; for example 256 colours at 24 bits take 768 bytes.
			if (bits == 24)
				buf = new byte[colors * 3] ;
			else
				buf = new byte[colors * 2] ;
		}
		else {
			// Without a header the data is taken as 16 colours at 12 bits, up to 10 sets.
			bits = 12 ;
			colors = 16 ;
			sets = 10 ;
		}
		if (palcnt < sets) palcnt = sets ;
		s = 0 ;
		pal.colors = colors ;
		// Ten slots always exist so pal.r[curcol] is valid for any curcol 0..9.
		pal.r = new int[10][] ;
		pal.g = new int[10][] ;
		pal.b = new int[10][] ;
		try {
			for (s = 0 ;s < sets ;++s) {
				int[] r = pal.r[s] = new int[pal.colors] ;
				int[] g = pal.g[s] = new int[pal.colors] ;
				int[] b = pal.b[s] = new int[pal.colors] ;
				if (bits == 24) {
					stream.readFully(buf) ;
					int p = 0 ;
					for(c=0;c<colors;++c) {
						r[c] = buf[p++] & 0xFF ;
						g[c] = buf[p++] & 0xFF ;
						b[c] = buf[p++] & 0xFF ;
					}
				}
				else {
					stream.readFully(buf, bufPos, buf.length - bufPos) ;
					bufPos = 0 ;
					int p = 0 ;
					for(c=0;c<colors;++c) {
						// First byte: high nibble red, low nibble blue; second byte: low nibble
						// green. Multiplying by 17 maps 0..15 onto 0..255, so 0xF gives 255 and
						// 0x8 gives 136.
						r[c] = ((buf[p] >> 4) & 0xF) * 17 ;
						b[c] = (buf[p++] & 0xF) * 17 ;
						g[c] = (buf[p++] & 0xF) * 17 ;
					}
				}
				// Provisional background from colour 0 of the first set; updateBgcolor later
				// recomputes it from pals[0] and curcol.
				if ((s == 0) && (pals.size() == 0))
					bgcolor = 0xFF000000 | (r[0] << 16) | (g[0] << 8) | b[0] ;
			}
		}
		catch (EOFException e) {
		}
		// 残りのセットを埋める
		for (;s<10;++s) {
			// Missing sets share set 0's arrays rather than copies.
			pal.r[s] = pal.r[0] ;
			pal.g[s] = pal.g[0] ;
			pal.b[s] = pal.b[0] ;
		}
	}

	private KissPalette addPalette(String ns) {
		String s = ns.toLowerCase() ;
		// Lookup is by lower-cased name, then by truncated name; a truncated hit returns that
		// palette without registering the full name.
		KissPalette pal = (KissPalette)namedPals.get(s) ;
		if (pal == null) {
			String t = truncateName(s) ;
			pal = (KissPalette)truncatedPals.get(t) ;
			if (pal != null) {
				System.err.println(ns + ": truncated.") ;
			}
			else {
				pal = new KissPalette() ;
				namedPals.put(s, pal) ;
				truncatedPals.put(t, pal) ;
			}
		}
		return pal ;
	}

	/**
	 * "%name" 形式の行をパレット情報として取り込みます。
	 * @param line 入力行
	 */
	protected void processPalette(String line) throws IOException {
		StringTokenizer token = new StringTokenizer(line) ;
		// "%name.kcf" gives "name.kcf"; the remaining tokens are ignored.
		String n = token.nextToken().substring(1) ;
		KissPalette pal = addPalette(n) ;
		// Added even when reused, so palno values follow the order of "%" lines.
		pals.addElement(pal) ;

		// In archive mode the palette data arrives via readArchive, matched through addPalette.
		if (lzh_name != null) return ;

		URL u = new URL(getDocumentBase(), path + n) ;
		DataInputStream dis = new DataInputStream(u.openStream()) ;
		try {
			readPalette(dis, pal) ;
		}
		finally {
			dis.close() ;
		}
	}

	/**
	 * Kissコメントを処理します
	 * @param line 入力文字列
	 * @return 変換済みコメント
	 */
	private String parseComment(String line) {
		if (line == null) return null ;
		try {
			// 文字コード変換
			line = new String(line.getBytes("8859_1")) ;
		}
		catch (IOException e) {}
		catch (NoSuchMethodError e1) {}
		int begin = 0 ;
		char endDelim = 0 ;
		String t = line.trim() ;
		// If the trimmed text starts with ", / or !, that character also ends it: `"hi" rest`
		// gives hi.
		if (t.length() > 1) {
			char ch = t.charAt(0) ;
			if ("\"/!".indexOf(ch) >= 0) {
				endDelim = ch ;
				begin = 1 ;
			}
		}
		StringBuffer buffer = new StringBuffer() ;
		for (int i = begin ;i < t.length() ;++i) {
			char ch = t.charAt(i) ;
			if (ch == endDelim) break ;
			// \n and \t become control characters, \" and \\ the escaped character; any other
			// escape keeps its backslash, so "\q" stays "\q".
			if ((ch == '\\') && (i + 1 < t.length())) {
				ch = t.charAt(++i) ;
				switch (ch) {
				case 'n':	ch = '\n' ; break ;
				case 't':	ch = '\t' ; break ;
				case '\"':
				case '\\':	break ;
				default:
					buffer.append('\\') ;
					break ;
				}
			}
			buffer.append(ch) ;
		}
		return buffer.toString() ;
	}

	/**
	 * #で始まる行をセルとして認識します。
	 * @param line 入力行
	 */
	protected void processCell(String line) throws IOException {
		KissCell cell = new KissCell() ;

		StringTokenizer token = new StringTokenizer(line) ;
		String	s = token.nextToken() ;
		int	p ;
		// The first token must look like "#12", "#12.50" or "#12.5name.cel".
		if (!Character.isDigit(s.charAt(1))) {
			System.err.println("invalid mark: " + s) ;
			return ;
		}
		// "#12" gives mark 12 with fix 0.
		if ((p = s.indexOf('.')) == -1) {
			cell.mark = Integer.valueOf(s.substring(1)).intValue() ;
			cell.fix = 0 ;
		}
		else {
			cell.mark = Integer.valueOf(s.substring(1, p)).intValue() ;
			if (s.length() > p + 1) {
				s = s.substring(p + 1) ;
				// Up to five leading digits form the fix; any rest of the token is the file name,
				// so "#3.5abc.cel" gives mark 3, fix 5, name "abc.cel".
				for(p=0;(p<5)&&(p < s.length());++p) {
					char ch = s.charAt(p) ;
					if ((ch < '0') || (ch > '9')) break ;
				}
				if (p < s.length()) {
					cell.fix = Integer.valueOf(s.substring(0, p)).intValue() ;
					cell.name = s.substring(p) ;
				}
				else
					cell.fix = Integer.valueOf(s).intValue() ;
			}
			else
				cell.fix = 0 ;
		}
		if (maxMark < cell.mark) maxMark = cell.mark ;

		if (cell.name == null) {
			// Otherwise the name is the next whitespace-separated token.
			cell.name = token.nextToken() ;
		}

		cell.palno = 0 ;
		// Defaults: palette 0 and visible in every set.
		for(int i=0;i<10;++i)
			cell.setflag[i] = true ;

		if (token.hasMoreTokens()) {
			s = token.nextToken() ;

			if (s.charAt(0) == '*') {
				// 色指定を解釈。
				int colonPos = s.indexOf(':') ;
				if (colonPos < 0) {
					if (s.length() <= 1)
						cell.palno = 0 ;
					else
						cell.palno = Integer.valueOf(s.substring(1)).intValue() ;
					if (token.hasMoreTokens()) s = token.nextToken() ;
				}
				else {
					cell.palno = Integer.valueOf(s.substring(1, colonPos)).intValue() ;
					s = s.substring(colonPos) ;
				}
				// Out-of-range palette numbers fall back to 0 so prepareCells can always index
				// pals.
				if ((cell.palno < 0) || (cell.palno >= pals.size())) cell.palno = 0 ;
			}

			if (s.charAt(0) == ':') {	// セット指定
				// ":0 2 5" restricts the cell to sets 0, 2 and 5. Only the first character of each
				// token counts, and parsing stops after a token containing ';' or at the first
				// non-digit.
				for(int i=0;i<10;i++) cell.setflag[i] = false ;
				try {
					if (s.length() > 1) {
						// 先頭からセット番号指定があるか？
						int set = Integer.valueOf(s.substring(1, 2)).intValue() ;
						cell.setflag[set] = true ;
					}
					while (token.hasMoreTokens()) {
						s = token.nextToken() ;
						int set = Integer.valueOf(s.substring(0, 1)).intValue() ;
						cell.setflag[set] = true ;
						if (s.indexOf(';') >= 0) break ;
					}
				}
				catch (NumberFormatException e) {}
			}

			cell.transparency = 0 ;
			// Only the current token is searched. ";%t128" gives 128: at most three digits are
			// read, the first character is taken as given, and the value is clamped to 255.
			int tpos = s.toLowerCase().indexOf(";%t") ;
			if (tpos >= 0) {
				s = s.substring(tpos + 3) ;
				if ((s.length() <= 0) && token.hasMoreTokens())
					s = token.nextToken() ;
				for(p=1;(p<3)&&(p < s.length());++p) {
					char ch = s.charAt(p) ;
					if ((ch < '0') || (ch > '9')) break ;
				}
				cell.transparency = Integer.valueOf(s.substring(0, p)).intValue() ;
				if (cell.transparency > 255) cell.transparency = 255 ;
			}
		}

		// ';' 以降をコメントとして取り込む
		int cPos = line.indexOf(';') ;
		if (cPos >= 0) {
			++cPos ;
			if (cPos < line.length()) {
				if (line.charAt(cPos) == '%') {
					// 特殊コメント
					++cPos ;
					while ((cPos < line.length()) &&
						Character.isLetterOrDigit(line.charAt(cPos)))
						++cPos ;
				}
				cell.comment = parseComment(line.substring(cPos)) ;
			}
		}

		// Any cell visible in a set marks that set as existing.
		for(int i=0;i<10;i++)
			if (cell.setflag[i]) exist[i] = true ;

		// 新しく読み込んだセルを追加
		if (lzh_name == null) {
			showStatus(cell.name) ;
			URL u = new URL(getDocumentBase(), path + cell.name) ;
			InputStream cis = u.openStream() ;
			CellImage img = new CellImage() ;
			try {
				img.init(cis) ;
			}
			finally {
				cis.close() ;
			}
			cell.img = img ;
			cell.width	= img.width ;
			cell.height	= img.height ;
			cell.ofsx	= img.xoffset ;
			cell.ofsy	= img.yoffset ;
			images.put(cell.name.toLowerCase(), img) ;
		}
		cells.addElement(cell) ;
	}

	/**
	 * セットデータを読み込みます。
	 * @param line 入力行
	 * @param color 一行目
	 */
	protected void processSetInfo(String line, boolean color) {
		// Commas separate tokens. "$0 10,20 * 30,40" sets colour 0 and gives mark 0 (10,20), mark
		// 1 (0,0) and mark 2 (30,40); each Point's position in the Vector is its mark.
		StringTokenizer token = new StringTokenizer(line, " \t\n\r\f,") ;
		Point p ;
		String s ;

		if (color) {
			s = token.nextToken() ;
			setColor[nowset] = Integer.valueOf(s.substring(1)).intValue() ;
		}

		try {
			while (token.hasMoreTokens()) {
				p = new Point(0, 0) ;
				s = token.nextToken() ;
				if (s.charAt(0) == ';') return ;
				// "*" is a placeholder (0,0) for a mark; "*120" adds that placeholder and then
				// parses 120 as the next mark's x.
				if (s.charAt(0) == '*') {
					p.y = 0 ;
					p.x = 0 ;
					sets[nowset].addElement(p) ;
					if (s.length() == 1) continue ;
					p = new Point(0, 0) ;
					s = s.substring(1) ;
				}
				p.x = Integer.valueOf(s).intValue() ;
				// A trailing x without a y keeps y at 0.
				if (token.hasMoreElements())
					p.y = Integer.valueOf(token.nextToken()).intValue() ;
				sets[nowset].addElement(p) ;
			}
		} catch (NumberFormatException e) {
			System.out.println("Invalid setinfo: " + e.getMessage()) ;
		}
	}

	/**
	 * init を行います
	 */
	protected void readConfigInit() {
		// Resets parse state before any line is read; nowset of -1 means no set has started yet.
		nowset = -1 ;
		cset = 0 ;
		maxMark = 0 ;
		width = 448 ;
		height = 320 ;
		for(int i=0;i<10;++i) exist[i] = false ;
		exist_sets = 0 ;
		eventDetect = false ;
	}

	/**
	 * Needs the arrays from readConfigTerm and the final cell sizes, so in archive mode it must
	 * follow assignCellImages.
	 */
	private void setKissObjectSize() {
		// KissObject の最大fixを調査
		maxFix = 0 ;
		for(int i=0;i<cells.size();++i) {
			KissCell	cell = (KissCell)cells.elementAt(i) ;
			if (maxFix < cell.fix) maxFix = cell.fix ;
			// fix0 keeps the per-mark total from the cnf, while fix is the running value that
			// dropObject() wears down; both start equal.
			fix0[cell.mark] = fix[cell.mark] += cell.fix ;
			// Extents include the offset, so they measure from the mark origin to the right and
			// bottom edges.
			if (widths[cell.mark] < cell.width + cell.ofsx)
				widths[cell.mark] = cell.width + cell.ofsx ;
			if (heights[cell.mark] < cell.height + cell.ofsy)
				heights[cell.mark] = cell.height + cell.ofsy ;
		}
		if (maxFix <= 0) maxFix = 32767 ;
	}

	protected void readConfigTerm() {
		// fix, setを各mark毎に変更
		fix = new int[maxMark + 1] ;
		fix0 = new int[maxMark + 1] ;
		int s, i ;
		// Pads each read set to maxMark + 1 Points so elementAt(mark) never fails.
		for (s=0;s<=nowset;s++)
			while (sets[s].size() < maxMark + 1) {
				sets[s].addElement(new Point(0, 0)) ;
			}
		for (;s<10;++s) {
			// 残りのセットもダミー生成
			sets[s] = sets[0] ;
		}
		widths = new int[maxMark + 1] ;
		heights = new int[maxMark + 1] ;

		// The buffer covers the whole map, which is why moves are clamped to the map.
		producer.pixels = new int[width * height] ;

		offimage = createImage(width, height) ;
		offscreen = offimage.getGraphics() ;
		resize(width, height) ;
		// The first set containing any cell becomes current, or 0 if none does; its "$" colour
		// becomes curcol.
		for (cset=0;(cset<10)&&!exist[cset];++cset);
		if (cset >= 10) cset = 0 ;
		curcol = setColor[cset] ;
		for(i=0;i<10;++i)
			if (exist[i]) ++exist_sets ;
		// Event scripts are compiled only if an EventHandler line was seen.
		if (eventDetect) {
			showStatus("compiling fkiss events...") ;
			compileEvents() ;
			showStatus("done") ;
			kissEventInitialize() ;
		}
	}

	/**
	 * 変換後の cnf ファイルから指定されたストリームを読み込みます。
	 * @param dis 入力ストリーム
	 */
	protected void readConfig(DataInputStream dis) throws IOException {
		String line ;
		readConfigInit() ;
		int lineNo = 0 ;
		while ((line = dis.readLine()) != null) {
			++lineNo ;
			if (line.length() <= 0) continue ;
			// Dispatches on the first character; '[' and '=' lines are skipped.
			switch (line.charAt(0)) {
			case '[':	 // カテゴリー指定
			case '=':
				break ;
			case ' ':	// セット情報
				// Indented lines continue the current "$" set.
				if (nowset >= 0)
					processSetInfo(line, false) ;
				break ;
			case '#':
				processCell(line) ;
				break ;
			case '(':
				processMapSize(line) ;
				break ;
			case '$':
				++nowset ;
				processSetInfo(line, true)	 ;
				break ;
			case '%':
				processPalette(line) ;
				break ;
			case ';':
				// The EventHandler line itself is not passed to parseEvent; other ';' lines are
				// comments.
				if ((line.length() > 1) && (line.charAt(1) == '@')) {
					if (!eventDetect && line.substring(2).trim().startsWith(evid))
						eventDetect = true ;
					else if (eventDetect)
						parseEvent(line, lineNo) ;
				}
				break ;
			default:
				// Unknown lines are noted and parsing continues.
				msg.set("W unknown function.\n") ;
			}
		}
		readConfigTerm() ;		// セットやセルを軽く整理
	}

	private String truncateName(String s) {
		int dot = s.indexOf('.') ;
		// 8.3 form: "longfilename.cel" becomes "longfile.cel", the extension including its dot
		// plus three characters.
		if (dot == -1) return s.substring(0, 8) ;
		String name = s.substring(0, Math.min(dot, 8)) ;
		String ext = s.substring(dot, dot + 4) ;
		return name + ext ;
	}

	// 辞書中のイメージからセルオブジェクト中のイメージを設定
	private void assignCellImages() {
		Hashtable	imgCache = new Hashtable() ;
		CellImage	img ;
		int	i ;
		// Cells sharing a name reuse one lookup via imgCache. The order tried is the exact name,
		// then the truncated name in images, then truncatedImages for long archive names.
		for (i=cells.size();i-->0;) {
			KissCell	cell = (KissCell)cells.elementAt(i) ;
			String		name = cell.name.toLowerCase() ;
			img = (CellImage)imgCache.get(name) ;
			if (img == null) {
				img = (CellImage)images.get(name) ;
				if (img == null) {
					String k = truncateName(name) ;
					img = (CellImage)images.get(k) ;
					if (img != null) {
						System.out.println(cell.name + ": truncated.") ;
					}
					else {
						img = (CellImage)truncatedImages.get(k) ;
						if (img == null) {
							System.out.println(cell.name + ": not found.") ;
							// The cell keeps a null image and is skipped when drawing.
							continue ;
						}
					}
				}
				imgCache.put(name, img) ;
			}
			cell.img = img ;
			cell.width	= img.width ;
			cell.height	= img.height ;
			cell.ofsx	= img.xoffset ;
			cell.ofsy	= img.yoffset ;
		}
	}

	// 先頭パレットから背景色を求めます
	private void updateBgcolor() {
		// Opaque black unless the first palette has data, then colour 0 of the current colour set.
		bgcolor = 0xFF000000 ;
		KissPalette pal ;
		if (pals.size() > 0) {
			pal = (KissPalette)pals.elementAt(0) ;
			if (pal.r != null)
				bgcolor |= (pal.r[curcol][0] << 16) | (pal.g[curcol][0] << 8) |
						pal.b[curcol][0] ;
		}
	}

	private void readArchive(DataInputStream dis) throws IOException {
		LZHEntry	e ;
		KissPalette	p ;
		LZHInputStream lis = new LZHInputStream(dis) ;
		while ((e = lis.getNextEntry()) != null) {
			String s = e.filename.toLowerCase() ;
			// A .cel entry already loaded under the same name is not read again.
			if (s.endsWith(".cel") && images.get(s) == null) {
				showStatus(e.filename) ;
				try {
					CellImage img = new CellImage() ;
					img.init(lis) ;
					images.put(s, img) ;
					if (s.length() > 12) {
						String t = truncateName(s) ;
						truncatedImages.put(t, img) ;
						System.out.println(e.filename + ": truncated.") ;
					}
				}
				catch (CellException ce) {
					System.out.println(e.filename + ": " + ce.getMessage()) ;
				}
			}
			else if (s.endsWith(".cnf")) {
				// Only the entry named cnf_name is parsed, and only once; lzh_name is set, so
				// processCell and processPalette do not fetch files.
				if (!cnfLoaded && e.filename.equalsIgnoreCase(cnf_name)) {
					cnfLoaded = true ;
					readConfig(new DataInputStream(lis)) ;
				}
			}
			else if (s.endsWith(".kcf") || s.endsWith(".ccb")) {
				p = addPalette(e.filename);
				// A palette is read only while its colour count is still 0, so the first entry
				// with that name wins.
				if (p.colors == 0)
					readPalette(new DataInputStream(lis), p) ;
			}
		}
	}

	/**
	 * Function領域を描画。
	 */
	private void draw_function() {
		Color fore = new Color(funcColor) ;
		// The XOR gives the RGB inverse of the button colour, used for the shadow edges.
		Color back = new Color(funcColor ^ 0xFFFFFF) ;	// XOR
		int i ;
		if (exist_sets > 1) {
			for (i=0;i<10;++i) {
				offscreen.setColor(fore);
				// Buttons sit in the rightmost 100 pixels, 7x7 each at a 10-pixel pitch: sets at y
				// 2, palettes at y 12. The current one is filled.
				int sx = width - 100 + i * 10 ;
				if (i == cset) offscreen.fillRect(sx,  2, 7, 7) ;
				if (exist[i]) {
					offscreen.drawRect(sx,  2, 7, 7) ;
					offscreen.setColor(back);
					int px[] = { sx + 8,  sx + 8,  sx + 1 } ;
					int py[] = {  3,  10,  10 } ;
					offscreen.drawPolyline(px, py, px.length);
				}
			}
		}
		// Unlike the set row, every palette button up to palcnt is drawn.
		if (palcnt > 1) {
			for (i=0;i<palcnt;++i) {
				offscreen.setColor(fore);
				int sx = width - 100 + i * 10 ;
				if (i == curcol) offscreen.fillRect(sx, 12, 7, 7) ;
				offscreen.drawRect(sx, 12, 7, 7) ;
				offscreen.setColor(back);
				int px[] = { sx + 8, sx + 8,  sx + 1 } ;
				int py[] = { 13, 20, 20 } ;
				offscreen.drawPolyline(px, py, px.length);
			}
		}
	}

	/**
	 * Function領域で反応があったかチェック
	 * @param x X座標
	 * @param y Y座標
	 * @return 反応があったらtrueを返す。
	 */
	private boolean check_function(int x, int y) {
		// Each row reacts only where draw_function draws it: sets with more than one set,
		// palettes with more than one palette group.
		x -= width - 100 ;
		// x % 10 > 7 rejects the gaps between buttons. A click at width - 66, y 5 gives x 34 and
		// then button 3 in the set row.
		if ((x < 0) || (x > 0x61) || (y < 2) || (y > 19) || (x % 10 > 7))
			return false ;
		x /= 10 ;
		if (y < 10) {
			if ((exist_sets <= 1) || !exist[x]) return false ;
			changeSet(x) ;
		}
		else {
			if ((palcnt <= 1) || (x >= palcnt)) return false ;
			changeCol(x) ;
		}
		return true ;
	}

	/**
	 * セルを描画バッファに準備します
	 * @param minX クリッピング領域
	 * @param minY クリッピング領域
	 * @param decWidth クリッピング領域
	 * @param decHeight クリッピング領域
	 */
	public void prepareCells(int minX, int minY, int decWidth, int decHeight) {
		int i = cells.size() ;
		int[] pixels = producer.pixels ;
		int[] r = null, g = null, b = null ;
		producer.setClip(minX, minY, decWidth, decHeight) ;
		// The clip area is cleared to the background before cells are drawn over it.
		producer.clear(bgcolor) ;
		while (i-- > 0) {
			KissCell cell = (KissCell)cells.elementAt(i) ;
			// A cell whose image was not found is left undrawn.
			if (cell.img == null) continue ;
			// Indexed images take the current colour set of their palette; 32-bit images do not
			// use r, g and b.
			if (cell.img.bitcount < 32) {
				KissPalette pal = (KissPalette)pals.elementAt(cell.palno) ;
				r = pal.r[curcol] ;
				g = pal.g[curcol] ;
				b = pal.b[curcol] ;
			}
			Point p = (Point)sets[cset].elementAt(cell.mark) ;
			if (cell.setflag[cset] && !cell.unmap)
				cell.img.draw(pixels, p.x, p.y, minX, minY, minX + decWidth,
						minY + decHeight, r, g, b, cell.transparency) ;
		}
	}

	/**
	 * オフスクリーンイメージを描画します
	 */
	protected void drawCells(int minX, int minY, int maxX, int maxY) {
		// Shares drawMonitor with paint so the screen copy never sees a half-updated offscreen
		// image.
		synchronized (drawMonitor) {
			prepareCells(minX, minY, maxX - minX, maxY - minY) ;
			Image newImg = createImage(producer) ;
			offscreen.drawImage(newImg, minX, minY, this) ;
			newImg.flush() ;
			// The comment overlay is drawn again on top so redraws beneath it do not erase it.
			if (commentImage != null)
				offscreen.drawImage(commentImage, commentPos.x, commentPos.y, this) ;
			// Buttons are redrawn whenever the region reaches their top-right strip.
			if ((maxX > width - 100) && (minY <= 20))
				draw_function() ;	// function 強制描画
		}
	}

	private void drawCells() {
		drawCells(0, 0, width, height) ;
	}

	// Applet関数群

	public void init() {
		// Loading runs on a new thread so init returns at once; the same thread then drives the
		// timer.
		new Thread(this).start() ;
	}

	/**
	 * boolean型のパラメータを読みとります
	 * @param s パラメータ名
	 */
	public boolean getBooleanParameter(String s) {
		String	v = getParameter(s) ;
		// Absent, "0", "no" or "off" give false; any other value gives true.
		return (v != null) && !v.equals("0") && !v.equals("no") && !v.equals("off") ;
	}

	/**
	 * 読み込み状態の初期化
	 */
	private void readInit() {
		cnfLoaded = false ;
		palcnt = 0 ;
	}

	private void readTerm() {
		// Images are assigned first so setKissObjectSize sees real cell sizes.
		assignCellImages() ;
		updateBgcolor() ;
		setKissObjectSize() ;
	}

	private int parseColor(String s, int defaultColor) {
		if (s == null) return defaultColor ;
		int c ;
		try {
			// The first character is skipped and the rest read as hex: "#FF0000" gives 0xFF0000;
			// bad input gives the default.
			c = Integer.valueOf(s.substring(1), 16).intValue() ;
		}
		catch (NumberFormatException e) {
			c = defaultColor ;
		}
		return c ;
	}

	private DataInputStream inputStreamFrom(String name) throws IOException {
		URL u = new URL(getDocumentBase(), path + name)  ;
		URLConnection c = u.openConnection() ;
		// Names resolve against the document base plus the path parameter, with URL caching
		// enabled.
		c.setDefaultUseCaches(true) ;
		c.setUseCaches(true) ;
		return new DataInputStream(c.getInputStream()) ;
	}

	public void run() {
		running = true ;
		cnf_name	= getParameter("cnf_name") ;
		lzh_name	= getParameter("lzh_name") ;
		path	= getParameter("path") ;
		funcColor	= parseColor(getParameter("color"), 0xFFFFFF) ;
		if (path == null) path = "" ;

		try {
			if (lzh_name != null) {
				// Several archives may be listed, separated by spaces or commas; the first is
				// required and read after readInit, the rest follow in order.
				StringTokenizer	st = new StringTokenizer(lzh_name, " \t\r\n\f,") ;
				DataInputStream	dis ;
				URL				u ;
				String			n ;
				// 必ずリソースファイル名を lzh_name から切り出す
				dis = inputStreamFrom(st.nextToken()) ;
				readInit() ;
				readArchive(dis) ;
				dis.close() ;
				while (st.hasMoreElements()) {
					n = st.nextToken() ;
					u = new URL(getDocumentBase(), path + n) ;
					dis = new DataInputStream(u.openStream()) ;
					readArchive(dis) ;
					dis.close() ;
				}
				// If no archive held the cnf, it is read as a separate file.
				if (!cnfLoaded) {
					cnfLoaded = true ;
					dis = inputStreamFrom(cnf_name) ;
					readConfig(dis) ;
					dis.close() ;
				}
				readTerm() ;
			}
			else {
				DataInputStream dis = inputStreamFrom(cnf_name) ;
				readInit() ;
				readConfig(dis) ;
				dis.close() ;
				// Images were loaded per cell, so only the background and the per-mark sizes remain.
				updateBgcolor() ;
				setKissObjectSize() ;
			}
		}
		catch (MalformedURLException e) {
			System.err.println(e) ;
		}
		catch (IOException e) {
			System.err.println(e) ;
			e.printStackTrace() ;
		}
		showStatus(null) ;
		drawCells() ;
		// From here paint shows the offscreen image instead of status text.
		initialized = true ;
		repaint() ;
		while (running) {
			try {
				Thread.sleep(getSleepTime()) ;
			}
			catch (InterruptedException e) {
				// ignore
			}
			// postEvent hands the timer straight to handleEvent, so kissEventTimer runs on this
			// thread, not the event thread; the loop stops once destroy() clears running.
			postEvent(new Event(this, TIMER, null)) ;
		}
	}

	// セル色情報をチェック
	private boolean pressed(KissCell cell, int x, int y) {
		Point p = (Point)sets[cset].elementAt(cell.mark) ;
		// Coordinates become relative to the image's top-left, which is the mark position plus the
		// cell offset.
		x -= p.x + cell.ofsx ;
		y -= p.y + cell.ofsy ;
		if (!cell.setflag[cset] || cell.unmap ||
				(x < 0) || (x >= cell.width) ||
				(y < 0) || (y >= cell.height)) return false ;
		// A hit needs a non-zero alpha for 32-bit images, or a non-zero colour index for indexed
		// ones.
		if (cell.img.bitcount == 32)
			return (cell.img.pixels[x + y * cell.width] & 0xFF000000) != 0 ;
		return cell.img.bpixels[x + y * cell.width] != 0 ;
	}

	// 座標に配置されているセルを返す
	private KissCell cellFromPoint(int x, int y) {
		int	i ;
		// Searches from the first cell, which is drawn last and so lies on top.
		for (i=0;i<cells.size();++i) {
			KissCell cell = (KissCell)cells.elementAt(i) ;
			if (pressed(cell, x, y)) return cell ;
		}
		return null ;
	}

	private void redrawAll(boolean colorChanged) {
		if (colorChanged) updateBgcolor() ;
		drawCells() ;
		repaint() ;
	}

	protected boolean changeSetPal(int cset, int curcol) {
		// An invalid set keeps the current one; an invalid colour takes the target set's stored
		// colour, so changeSet(2) with setColor[2] == 1 also switches curcol to 1.
		if ((cset < 0) || (cset >= 10) || !exist[cset])
			cset = this.cset ;
		if ((curcol < 0) || (curcol >= palcnt))
			curcol = this.setColor[cset] ;
		// Returns false without events or redraw when nothing changes.
		if ((cset == this.cset) && (curcol == this.setColor[this.cset]))
			return false ;
		boolean changedCset = false ;
		boolean	changedCol = false ;
		if (this.cset != cset) {
			this.cset = cset ;
			changedCset = true ;
		}
		if (this.curcol != curcol) {
			// The new colour is remembered as the current set's colour.
			this.curcol = setColor[this.cset] = curcol ;
			changedCol = true ;
		}
		++nest ;
		if (changedCset)
			kissEventHandler(268, cset) ;
		if (changedCol)
			kissEventHandler(269, curcol) ;
		// updateBgcolor is needed only when the color changes, because the background color
		// depends on curcol.
		if (--nest <= 0) redrawAll(changedCol) ;
		return true ;
	}

	// セットやパレットを変更する際の関数。
	private boolean changeCol(int col) {
		return changeSetPal(-1, col) ;
	}

	private boolean changeSet(int n) {
		return changeSetPal(n, -1) ;
	}

	public boolean keyDown(Event evt, int key) {
		if ((key < '0') || (key > '9')) return false ;
		// Digits pick a set; with Alt they pick a palette group.
		if ((evt.modifiers & Event.ALT_MASK) == 0)
				changeSet(key - '0') ;
			else
				changeCol(key - '0') ;
		return true ;
	}

	private Image createCommentImage(int x, int y, Font font) {
		KissCell cell = cellFromPoint(x, y) ;
		if (cell == null) return null ;
		int mark = cell.mark ;
		int maxWidth = 0, totalHeight = 0 ;
		FontMetrics fontMetrics = getFontMetrics(font) ;
		Vector comments = new Vector() ;
		StringBuffer buffer = new StringBuffer() ;
		for (int i = 0 ;i < cells.size() ;++i) {
			KissCell c = (KissCell)cells.elementAt(i) ;
			// Collects comments from every cell sharing the hit cell's mark.
			if (c.mark != mark) continue ;
			String comment = c.comment ;
			if ((comment == null) || (comment.trim().length() <= 0))
				continue ;
			int begin = -1, end ;
			// Each '\n' starts a new line: begin jumps to the newline and the next ++ skips it, so
			// "a\nb" gives "a" and "b".
			while (++begin < comment.length()) {
				end = comment.indexOf('\n', begin) ;
				if (end == -1) end = comment.length() ;
				String token = comment.substring(begin, end) ;
				begin = end ;
				buffer.setLength(0) ;
				// 簡単なタブ整形
				int cx = 0 ;
				for (int j = 0 ;j < token.length() ;++j) {
					char ch = token.charAt(j) ;
					if (ch == '\t') {
						// Tabs pad to the next multiple of 8 columns; from column 3 five spaces
						// are added. Characters at or above 256 count as two columns.
						buffer.append("        ".substring(cx % 8)) ;
						cx += 8 - cx % 8 ;
					}
					else {
						cx += ch < 256 ? 1 : 2 ;
						buffer.append(ch) ;
					}
				}
				token = buffer.toString() ;
				comments.addElement(token) ;
				int stringWidth = fontMetrics.stringWidth(token) ;
				maxWidth = Math.max(maxWidth, stringWidth) ;
				totalHeight += fontMetrics.getHeight() ;
			}
		}
		if (comments.size() <= 0) return null ;
		// Two extra pixels make room for the one-pixel border.
		maxWidth += 2 ;
		totalHeight += 2 ;
		Image commentImage = createImage(maxWidth, totalHeight) ;
		Graphics g = commentImage.getGraphics() ;
		g.setColor(Color.white) ;
		g.fillRect(0, 0, maxWidth, totalHeight) ;
		g.setColor(Color.gray) ;
		g.drawRect(0, 0, maxWidth - 1, totalHeight - 1) ;
		g.setColor(Color.black) ;
		int lineHeight = fontMetrics.getHeight() ;
		int lineAscent = fontMetrics.getAscent() ;
		for (int i = 0 ;i < comments.size() ;++i)
			g.drawString((String)comments.elementAt(i), 1,
					1 + i * lineHeight + lineAscent) ;
		g.dispose();
		return commentImage ;
	}

	private void hideComment() {
		// The fields are cleared first so the drawCells call below repaints the area without the
		// overlay.
		Image temp = commentImage ;
		commentImage = null ;
		Point pos = commentPos ;
		commentPos = null ;
		if (temp == null) return ;
		int commentWidth = temp.getWidth(this) ;
		int commentHeight = temp.getHeight(this) ;
		temp.flush() ;
		drawCells(pos.x, pos.y, pos.x + commentWidth, pos.y + commentHeight) ;
		repaint(pos.x, pos.y, commentWidth, commentHeight) ;
	}

	private void showComment(int x, int y) {
		hideComment() ;
		Image tempImage = createCommentImage(x, y, COMMENT_FONT) ;
		if (tempImage == null) return ;
		int commentWidth = tempImage.getWidth(this) ;
		int commentHeight = tempImage.getHeight(this) ;
		// Placed 16 pixels below the pointer, flipped left or above when it would overflow, then
		// clamped to 0.
		y += 16 ;
		if (x + commentWidth > size().width) x -= commentWidth ;
		if (y + commentHeight > size().height) y -= commentHeight + 16 ;
		if (x < 0) x = 0 ;
		if (y < 0) y = 0 ;
		commentPos = new Point(x, y) ;
		commentImage = tempImage ;
		offscreen.drawImage(commentImage, x, y, this) ;
		repaint(x, y, commentWidth, commentHeight) ;
	}

	public boolean mouseDown(Event evt, int x, int y) {
		requestFocus() ;

		// Any click hides the current comment.
		hideComment() ;

		if (check_function(x, y)) return true ;

		// With Meta or Ctrl the click shows comments instead of grabbing.
		if (((evt.modifiers & Event.META_MASK) != 0) ||
				((evt.modifiers & Event.CTRL_MASK) != 0)) {
			showComment(x, y) ;
			return true ;
		}

		KissCell	cell = cellFromPoint(x, y) ;
		if (cell == null) return true ;		// 何も掴まなかった
		// pressed_cell is always set, but catched_cell becomes -1 for a mark too fixed to move,
		// leaving cur_pos null so no drag happens.
		pressed_cell = catched_cell = cells.indexOf(cell) ;
		if (fix0[cell.mark] >= maxFix) catched_cell = -1 ;

		Point p = (Point)sets[cset].elementAt(cell.mark) ;
		cur_mark = cell.mark ;
		cur_pos = (catched_cell >= 0) ?	p : null ;
		catch_x = x ;
		catch_y = y ;
		offsetX = x - p.x ;
		offsetY = y - p.y ;

		// 261 goes to the handler on every press; 265 only when the mark still has fix left, then
		// 263.
		kissEventHandler(261, pressed_cell) ;
		if (catched_cell >= 0) {
			if (fix[cur_mark] > 0)
				kissEventHandler(265, catched_cell) ;
			kissEventHandler(263, catched_cell) ;
		}
		return true ;
	}

	/**
	 * マーク移動ルーチン
	 */
	protected boolean moveObject(int i, int x, int y, Rectangle r) {
		Point p = (Point)sets[cset].elementAt(i) ;

		// Clamped to the map using the mark's extents; returns false if the position does not
		// change.
		if (x + widths[i] > width) x = width - widths[i] ;
		if (x < 0) x = 0 ;
		if (y + heights[i] > height) y = height - heights[i] ;
		if (y < 0) y = 0 ;
		// 移動判定ルーチン
		if ((p.x == x) && (p.y == y)) return false ;

		if (p.x < x) {
			r.x = p.x ;
			r.width = x ;
		}
		else {
			r.x = x ;
			r.width = p.x ;
		}
		if (p.y < y) {
			r.y = p.y ;
			r.height = y ;
		}
		else {
			r.y = y ;
			r.height = p.y ;
		}
		// r becomes the union of the old and new boxes: from (10,10) to (30,5) with extents 20x15
		// gives r = (10,5,40,20).
		r.width += widths[i] - r.x ;
		r.height += heights[i] - r.y ;
		p.x = x ;
		p.y = y ;
		return true ;
	}

	private void moveTo(int x, int y) {
		// Kept inside the map as in moveObject, so the redraw region fits producer.pixels and the
		// object stays where it can be caught again.
		if (x + widths[cur_mark] > width) x = width - widths[cur_mark] ;
		if (x < 0) x = 0 ;
		if (y + heights[cur_mark] > height) y = height - heights[cur_mark] ;
		if (y < 0) y = 0 ;
		int oldX = cur_pos.x, oldY = cur_pos.y ;
		cur_pos.x = x ;
		cur_pos.y = y ;
		// Redraws the union of the old and new rectangles, then repaints the whole applet.
		drawCells(Math.min(oldX, cur_pos.x), Math.min(oldY, cur_pos.y),
				Math.max(oldX, cur_pos.x) + widths[cur_mark],
				Math.max(oldY, cur_pos.y) + heights[cur_mark]) ;
		repaint() ;
	}

	private void dropObject() {
		int delta ;
		if (cur_pos != null && fix[cur_mark] > 0) {
			delta = fix[cur_mark] ;
			// Keeps about 31/32 of the fix by integer halving: 100 gives 50+25+12+6+3 = 96, while
			// 1 gives 0.
			delta = delta / 2 + delta / 4 + delta / 8 + delta /16 + delta / 32 ;
			fix[cur_mark] = delta ;
			// At 0 the mark is freed: the drag stays active and later mouseDrag calls move it
			// freely.
			if (fix[cur_mark] <= 0) {
				kissEventHandler(267, catched_cell) ;
				return ;
			}
			kissEventHandler(266, catched_cell) ;
			// catch minus offset is the position at grab time, so the object snaps back.
			moveTo(catch_x - offsetX, catch_y - offsetY) ;
		}
		// After this the drag ends: mouseDrag ignores moves until the next press.
		kissEventHandler(264, catched_cell) ;
		catched_cell = -1 ;
		cur_pos = null ;
	}

	public boolean mouseDrag(Event evt, int x, int y) {
		if (cur_pos == null) return true ;	// 描画を持っていない
		if (fix[cur_mark] > 0) {
			// 引き伸ばし処理
			int delta = fix0[cur_mark] ;
			if (delta > 64) delta = 64 ;
			delta = (delta - Math.min(fix[cur_mark], delta)) / 4 ;
			boolean exceeded = false ;
			if (x < catch_x - delta) {
				x = catch_x - delta ;
				exceeded = true ;
			}
			else if (x > catch_x + delta) {
				x = catch_x + delta ;
				exceeded = true ;
			}
			if (y < catch_y) {
				y = catch_y ;
				exceeded = true ;
			}
			else if (y > catch_y + delta) {
				y = catch_y + delta ;
				exceeded = true ;
			}
			// Leaving the allowance wears fix down via dropObject; each later grab then gets a
			// larger allowance.
			if (exceeded) {
				dropObject() ;
				return true ;
			}
		}
		moveTo(x - offsetX, y - offsetY) ;
		return true ;
	}

	public boolean mouseUp(Event evt, int x, int y) {
		// A click without movement does not wear the fix.
		if ((x != catch_x) || (y != catch_y))
			dropObject() ;
		kissEventHandler(262, pressed_cell) ;
		pressed_cell = -1 ;
		return true ;
	}

	public void paint(Graphics g) {
		if (initialized) {
			synchronized (drawMonitor) {
				g.drawImage(offimage, imgx, imgy, this) ;
			}
			// On the first paint after loading, cset is set to -1 so changeSetPal sees a change,
			// fires the set and colour handlers and redraws everything, then 259 is sent.
			if (first_map) {
				// mapを表示した後でイベントを発行する。
				first_map = false ;
				int c = this.cset ;
				this.cset = -1 ;
				changeSetPal(c, -1) ;
				try {
					kissEventHandler(259, 0) ;
				}
				catch (Exception e) {
					// ignore.
					e.printStackTrace() ;
				}
			}
		}
		else if (curStatus != null)
			drawStatus(g) ;
	}

	/**
	 * updateメソッドをオーバーライドします（ダブルバッファ）
	 */
	public void update(Graphics g) {
		// Calls paint without clearing first, because the offscreen image covers the whole area.
		paint(g) ;
	}

	public boolean handleEvent(Event evt) {
		switch (evt.id) {
		case TIMER:
			kissEventTimer() ;
			return true ;
		}
		return super.handleEvent(evt) ;
	}

	public void destroy() {
		// Clearing running ends run()'s loop after its current sleep.
		kissEventHandler(260, 0) ;
		running = false ;
	}

}
