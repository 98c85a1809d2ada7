/*
 * Runs Fkiss scripts end to end: start appends a script to KissTest's cnf and opens the set in a
 * real frame, while everything written to System.err is captured. Tests check pixels after posted
 * events, notify output, warnings with line numbers, and alarm timing driven by direct
 * kissEventTimer calls.
 */
import static org.junit.Assert.*;

import java.awt.Event;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * FKiSS イベント: Fkiss を起動と同じようにつないで
 */
public class FkissTest {

	KissTest kissTest = new KissTest() ;
	PrintStream stderr = System.err ;
	ByteArrayOutputStream reported = new ByteArrayOutputStream() ;

	@Before
	public void captureReports() {
		// Redirected before start, so warnings printed while the script is parsed are captured
		// too.
		System.setErr(new PrintStream(reported, true)) ;
	}

	@After
	public void close() {
		System.setErr(stderr) ;
		kissTest.close() ;
	}

	Fkiss start(String script) throws Exception {
		return (Fkiss)kissTest.start(new Fkiss(), KissTest.write(KissTest.set(KissTest.CNF + script)),
				"cnf_name", "a.cnf") ;
	}

	/** notify などで報告された文 */
	String notified() {
		return reported.toString().replaceAll("(?m)^(?!Fkiss: I).*\n", "").replaceAll("Fkiss: I line \\d+: ", "") ;
	}

	@Test
	public void runsTheScriptOfTheSet() throws Exception {
		Fkiss k = start(";@EventHandler\n"
				+ ";@press(#0) altmap(\"nail.cel\")\n"
				+ ";@initialize() timer(3, 100)\n"
				+ ";@alarm(3) altmap(#1) timer(3, 100)\n"
				+ ";@set(1) bogus(1) unmap(#0)\n") ;
		// The press on free.cel (#0) runs altmap("nail.cel"), hiding nail.cel so (75,35) shows the
		// blue background.
		KissTest.post(k, Event.MOUSE_DOWN, 15, 35, 0, 0) ;
		KissTest.post(k, Event.MOUSE_UP, 15, 35, 0, 0) ;
		assertEquals(0xFF0000FF, KissTest.rgb(k, 75, 35)) ;
		boolean shown = false, hidden = false ;
		// The alarm toggles #1 every 100 ms, so two seconds of polling must see both its green and
		// the background.
		for (int i = 0 ;(i < 100) && !(shown && hidden) ;++i) {
			Thread.sleep(20) ;
			int c = KissTest.rgb(k, 45, 35) ;
			shown |= (c == 0xFF00FF00) ;
			hidden |= (c == 0xFF0000FF) ;
		}
		assertTrue("the timer blinks #1", shown && hidden) ;
		KissTest.post(k, Event.KEY_PRESS, 0, 0, '1', 0) ;
		assertEquals(0xFF0000FF, KissTest.rgb(k, 15, 65)) ;
		assertTrue(reported.toString().contains("Fkiss: W line 12: unknown bogus()")) ;
	}

	@Test
	public void parsesStatementsCommentsAndArguments() throws Exception {
		Fkiss k = start(";@EventHandler\n"
				+ ";@press(#1) notify(\"a\")  notify( \"b;c\" ) ; notify(\"comment\")\n"
				+ ";@press(\"FIXED.CEL\") notify(\"cel\")\n"
				+ ";@press(#01) foo(1) notify(\"d\") changeset(\"x\") map(2) notify(\"e\")\n"
				+ ";@press(\"free.cel\") notify(\"free\")\n") ;
		// The "#1" and "#01" handlers share one key and run first in script order, then the
		// "FIXED.CEL" one; the text after the unquoted ';' never runs.
		KissTest.post(k, Event.MOUSE_DOWN, 45, 35, 0, 0) ;
		assertEquals("notify(\"a\")\nnotify(\"b;c\")\nnotify(\"d\")\nnotify(\"e\")\nnotify(\"cel\")\n", notified()) ;
		String r = reported.toString() ;
		assertTrue(r.contains("W line 11: unknown foo()")) ;
		assertTrue(r.contains("W line 11: bad arguments: changeset[\"x\"]")) ;
		assertTrue(r.contains("W line 11: bad arguments: map[2]")) ;
	}

	@Test
	public void alarmsCountDownAndAreReplacedOrStopped() throws Exception {
		Fkiss k = new Fkiss() ;
		String[] script = {
			";@initialize() timer(1, 40) timer(2, 40) timer(2, 100) timer(3, 16) timer(3, 0)",
			";@ randomtimer(4, 20, 10)",
			";@alarm(1) notify(\"one\") timer(1, 32)",
			";@alarm(2) notify(\"two\") alarm(4) notify(\"four\")",
			";@alarm(3) notify(\"three\")" } ;
		for (int i = 0 ;i < script.length ;++i)
			k.parseEvent(script[i], i + 1) ;
		k.compileEvents() ;
		k.kissEventInitialize() ;
		k.kissEventTimer() ;	// 16 ms
		assertEquals("", notified()) ;
		k.kissEventTimer() ;
		assertEquals("notify(\"four\")\n", notified()) ;
		k.kissEventTimer() ;	// 48 ms
		assertEquals("notify(\"four\")\nnotify(\"one\")\n", notified()) ;
		// Alarm 1 fires at 48 ms and re-arms for 32 ms, so it fires again at 80 and 112; alarm 2
		// fires at 112.
		for (int i = 0 ;i < 4 ;++i)
			k.kissEventTimer() ;	// 112 ms: one at 80 and 112, two at 112, three stopped
		String[] fired = notified().split("\n") ;
		// Sorted because alarms due on the same tick fire in Hashtable key order.
		java.util.Arrays.sort(fired) ;
		assertEquals("[notify(\"four\"), notify(\"one\"), notify(\"one\"), notify(\"one\"), notify(\"two\")]",
				java.util.Arrays.toString(fired)) ;
	}
}
