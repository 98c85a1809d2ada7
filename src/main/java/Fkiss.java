/*
 * Runs FKiSS event scripts on the Kiss viewer. parseEvent turns each script line into Statements
 * checked against the declared name and argument tables. compileEvents must run after all lines
 * are parsed: it gives every action to the nearest event before it and indexes events by a
 * "code/first argument" key. The viewer's initialize, event and timer calls look that key up and
 * run the matching actions in order. Alarms are a table of remaining milliseconds that each timer
 * tick counts down.
 */
import java.applet.AudioClip;
import java.awt.Point;
import java.awt.Rectangle;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * FKiSS 1 のイベントスクリプトを実行する Kiss
 */
public class Fkiss extends Kiss {

	/**
	 * スクリプトの一文: イベントかアクション
	 */
	static class Statement {
		// イベントは EVENT_BASE 以上, アクションは ACTION_NAMES の添字
		int			code ;
		// #n, "text (閉じ引用符なし), 数
		String[]	args ;
		int			lineNo ;
		// イベントのアクション
		Vector		actions = new Vector() ;
	}

	// 読み込んだ文
	private Vector		script = new Vector() ;

	// "コード/引数" -> イベント文の Vector
	private Hashtable	handlers = new Hashtable() ;

	// アラーム番号 -> 残り時間 (ms)
	private Hashtable	alarms = new Hashtable() ;

	private Random		random = new Random() ;

	private AudioClip	music ;

	/**
	 * 一行の文を読みます: 名前(引数, ...) を空白で区切って並べ, 引用符の外の ';' 以降はコメント
	 */
	protected int parseEvent(String line, int lineNo) {
		// Starts after the first two characters, such as the ";@" that the tests' script lines
		// begin with.
		int i = 2 ;
		while (i < line.length()) {
			char ch = line.charAt(i) ;
			if (ch == ';') break ;
			if (Character.isWhitespace(ch)) {
				++i ;
				continue ;
			}
			Vector args = new Vector() ;
			int open = line.indexOf('(', i) ;
			int close = (open < 0) ? -1 : parseArgs(line, open, args) ;
			// With no '(' or no unquoted ')', the rest of the line is reported and dropped, but
			// statements already read from it are kept.
			if (close < 0) {
				report("W", lineNo, "syntax error: " + line.substring(i)) ;
				break ;
			}
			addStatement(line.substring(i, open).trim().toLowerCase(), args, lineNo) ;
			i = close + 1 ;
		}
		return 0 ;
	}

	/**
	 * '(' の後を引用符の外の ',' で区切って args に入れます
	 * @return 引用符の外の ')' の位置, なければ -1
	 */
	private static int parseArgs(String line, int open, Vector args) {
		boolean quoted = false ;
		int begin = open + 1 ;
		for (int i = begin ;i < line.length() ;++i) {
			char ch = line.charAt(i) ;
			// Quotes toggle a flag, so commas, ')' and ';' inside a string don't split it:
			// notify("b;c") stays one argument.
			if (ch == '"')
				quoted = !quoted ;
			else if (!quoted && ((ch == ',') || (ch == ')'))) {
				String arg = line.substring(begin, i).trim() ;
				// An empty argument is kept only after a comma or after others, so "f()" gives
				// none, "f(,)" gives two empty ones and "f(1,)" gives "1" and "".
				if ((ch == ',') || (arg.length() > 0) || (args.size() > 0))
					args.addElement(arg) ;
				if (ch == ')') return i ;
				begin = i + 1 ;
			}
		}
		return -1 ;
	}

	private static int indexOf(String[] names, String name) {
		for (int i = 0 ;i < names.length ;++i)
			if (names[i].equals(name)) return i ;
		return -1 ;
	}

	private void addStatement(String name, Vector args, int lineNo) {
		Statement st = new Statement() ;
		String types ;
		if ((st.code = indexOf(EVENT_NAMES, name)) >= 0) {
			types = EVENT_ARGS[st.code] ;
			st.code += EVENT_BASE ;
		}
		else if ((st.code = indexOf(ACTION_NAMES, name)) >= 0)
			types = ACTION_ARGS[st.code] ;
		else {
			report("W", lineNo, "unknown " + name + "()") ;
			return ;
		}
		st.lineNo = lineNo ;
		st.args = new String[args.size()] ;
		try {
			// A count that differs from the type string's length, or a bad number
			// (NumberFormatException is an IllegalArgumentException), drops the whole statement
			// with a warning.
			if (st.args.length != types.length()) throw new IllegalArgumentException() ;
			for (int i = 0 ;i < st.args.length ;++i)
				st.args[i] = argument((String)args.elementAt(i), types.charAt(i)) ;
		}
		catch (IllegalArgumentException e) {
			report("W", lineNo, "bad arguments: " + name + args) ;
			return ;
		}
		script.addElement(st) ;
	}

	/**
	 * 引数を型 ('o' #n か "x.cel", '#' #n, 'n' 数, 's' "文字列") に合わせて正規化します
	 */
	private static String argument(String s, char type) {
		// A quoted value keeps its opening quote and loses only a closing one: "\"a.cel\"" becomes
		// "\"a.cel", the same form kissEventHandler builds for cel names.
		if (s.startsWith("\"") && ((type == 'o') || (type == 's')))
			return s.substring(0, ((s.length() > 1) && s.endsWith("\"")) ? s.length() - 1 : s.length()) ;
		if (s.startsWith("#") && ((type == 'o') || (type == '#')))
			return "#" + Integer.parseInt(s.substring(1).trim()) ;
		// For an 'n' argument, a quoted value such as changeset("x") ends up here and throws.
		if (type != 'n') throw new IllegalArgumentException(s) ;
		return Integer.toString(Integer.parseInt(s)) ;
	}

	/**
	 * 文をイベント毎のハンドラにまとめます: アクションは直前のイベントのもの
	 */
	protected void compileEvents() {
		Statement handler = null ;
		for (int i = 0 ;i < script.size() ;++i) {
			Statement st = (Statement)script.elementAt(i) ;
			if (st.code >= EVENT_BASE) {
				handler = st ;
				// Examples: press(#1) gets the key "261/#1" and initialize() gets "256/". Keys are
				// lower-cased so cel names match regardless of case.
				String key = st.code + "/" + ((st.args.length > 0) ? st.args[0].toLowerCase() : "") ;
				Vector v = (Vector)handlers.get(key) ;
				if (v == null) handlers.put(key, v = new Vector()) ;
				v.addElement(st) ;
			}
			else if (handler != null)
				handler.actions.addElement(st) ;
			else
				report("W", st.lineNo, ACTION_NAMES[st.code] + "() before any event") ;
		}
	}

	// コードと引数に合うハンドラを実行します
	private void fire(int code, String arg) {
		Vector v = (Vector)handlers.get(code + "/" + arg) ;
		for (int i = 0 ;(v != null) && (i < v.size()) ;++i) {
			Vector actions = ((Statement)v.elementAt(i)).actions ;
			for (int j = 0 ;j < actions.size() ;++j)
				runAction((Statement)actions.elementAt(j)) ;
		}
	}

	protected synchronized int kissEventHandler(int code, int arg) {
		String type = EVENT_ARGS[code - EVENT_BASE] ;
		if (type.equals("o")) {
			// セルのイベント: その #mark と cel 名のハンドラ
			if (arg < 0) return 0 ;
			KissCell cell = (KissCell)cells.elementAt(arg) ;
			// Both the mark handlers and the file-name handlers run, mark first.
			fire(code, "#" + cell.mark) ;
			fire(code, "\"" + cell.name.toLowerCase()) ;
		}
		else
			fire(code, type.equals("n") ? Integer.toString(arg) : "") ;
		return 0 ;
	}

	protected synchronized int kissEventInitialize() {
		fire(EV_INITIALIZE, "") ;
		return 0 ;
	}

	/**
	 * アラームを数え, 時間になったものの alarm(n) を実行します
	 */
	protected synchronized void kissEventTimer() {
		// Due alarms are collected and removed before any fires, so the table isn't changed while
		// it is being enumerated, and an alarm(n) handler that calls timer(n, ...) re-arms n
		// instead of losing it.
		Vector due = new Vector() ;
		for (Enumeration e = alarms.keys() ;e.hasMoreElements() ;) {
			Object n = e.nextElement() ;
			int[] left = (int[])alarms.get(n) ;
			// With 16 ms ticks, a 40 ms alarm goes 24, 8, then -8 and fires on the third tick.
			left[0] -= getSleepTime() ;
			if (left[0] <= 0) due.addElement(n) ;
		}
		for (int i = 0 ;i < due.size() ;++i)
			alarms.remove(due.elementAt(i)) ;
		for (int i = 0 ;i < due.size() ;++i)
			fire(EV_ALARM, (String)due.elementAt(i)) ;
	}

	// アラームを設定します: 0 で止め, 新しい設定は古いものを置き換えます
	private void setTimer(String alarm, int ms) {
		// The value is stored in a one-element array so kissEventTimer can decrement it in place.
		if (ms <= 0)
			alarms.remove(alarm) ;
		else
			alarms.put(alarm, new int[] { ms }) ;
	}

	private void redraw(int minX, int minY, int maxX, int maxY) {
		drawCells(minX, minY, maxX, maxY) ;
		repaint() ;
	}

	// セットのファイルの URL
	private URL url(String arg) throws MalformedURLException {
		// substring(1) drops the argument's opening quote, and the name is resolved under path
		// against the document base.
		return new URL(getDocumentBase(), path + arg.substring(1)) ;
	}

	private static int num(String arg) {
		return Integer.parseInt(arg) ;
	}

	/**
	 * アクションを実行します
	 */
	private void runAction(Statement a) {
		String[] args = a.args ;
		try {
			switch (a.code) {
			case ACT_MAP:
			case ACT_UNMAP:
			case ACT_ALTMAP:
				for (int i = 0 ;i < cells.size() ;++i) {
					KissCell cell = (KissCell)cells.elementAt(i) ;
					// A #n argument matches the mark exactly and a quoted name matches ignoring
					// case; every matching cell is changed.
					if (args[0].startsWith("#") ? args[0].equals("#" + cell.mark) :
							args[0].substring(1).equalsIgnoreCase(cell.name))
						cell.unmap = (a.code == ACT_ALTMAP) ? !cell.unmap : (a.code == ACT_UNMAP) ;
				}
				redraw(0, 0, width, height) ;
				break ;
			case ACT_CHANGESET:
				changeSetPal(num(args[0]), -1) ;
				break ;
			case ACT_CHANGECOL:
				changeSetPal(-1, num(args[0])) ;
				break ;
			case ACT_TIMER:
				setTimer(args[0], num(args[1])) ;
				break ;
			case ACT_RANDOMTIMER:
				// nextInt(max + 1) adds 0..max, so randomtimer(4, 20, 10) sets 20 to 30 ms.
				setTimer(args[0], num(args[1]) + random.nextInt(num(args[2]) + 1)) ;
				break ;
			case ACT_MOVE:
				// The move is relative to the object's position in the current set, and marks
				// above maxMark are ignored.
				int mark = num(args[0].substring(1)) ;
				if (mark > maxMark) break ;
				Point p = (Point)sets[cset].elementAt(mark) ;
				Rectangle r = new Rectangle() ;
				if (moveObject(mark, p.x + num(args[1]), p.y + num(args[2]), r))
					redraw(r.x, r.y, r.x + r.width, r.y + r.height) ;
				break ;
			case ACT_DEBUG:
			case ACT_NOTIFY:
			case ACT_SHELL:
				// args[0] still has its opening quote, so this prints notify("a").
				report("I", a.lineNo, ACTION_NAMES[a.code] + "(" + args[0] + "\")") ;
				break ;
			case ACT_SOUND:
				play(url(args[0])) ;
				break ;
			case ACT_MUSIC:
				if (music != null) music.stop() ;
				music = getAudioClip(url(args[0])) ;
				if (music != null) music.loop() ;
				break ;
			case ACT_QUIT:
				destroy() ;
				break ;
			case ACT_VIEWPORT:
				imgx = -num(args[0]) ;
				imgy = -num(args[1]) ;
				repaint() ;
				break ;
			case ACT_WINDOWSIZE:
				resize(num(args[0]), num(args[1])) ;
				break ;
			}
		}
		catch (MalformedURLException e) {
			report("W", a.lineNo, e.toString()) ;
		}
	}

	// 行番号つきで報告します
	private void report(String level, int lineNo, String text) {
		msg.set(level + " line " + lineNo + ": " + text + "\n") ;
	}
}
