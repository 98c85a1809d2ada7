/**
 * FKiSS 1 の宣言: イベントとアクションの名前, コード, 引数
 * 引数の型: 'o' は #n か "x.cel", '#' は #n, 'n' は数, 's' は "文字列"
 */
public interface FkissDecl {

	/** イベントのコードは EVENT_BASE + 添字 (Kiss が kissEventHandler に渡すコード) */
	int EVENT_BASE = 256 ;

	/**
	 * The order must match EVENT_ARGS and the EV_ constants: code 256 + index.
	 */
	String[] EVENT_NAMES = {
		"initialize", "alarm", "never", "begin", "end", "press", "release",
		"catch", "drop", "fixcatch", "fixdrop", "unfix", "set", "col" } ;

	String[] EVENT_ARGS = {
		"", "n", "", "", "", "o", "o", "o", "o", "o", "o", "o", "n", "n" } ;

	/**
	 * EVENT_BASE plus the indexes of "initialize" and "alarm".
	 */
	int EV_INITIALIZE = 256, EV_ALARM = 257 ;

	/** アクションのコードは添字 */
	String[] ACTION_NAMES = {
		"map", "unmap", "altmap", "changeset", "changecol", "timer", "randomtimer",
		"move", "nop", "debug", "notify", "sound", "music", "quit", "viewport",
		"windowsize", "shell" } ;

	String[] ACTION_ARGS = {
		"o", "o", "o", "n", "n", "nn", "nnn", "#nn", "", "s", "s", "s", "s", "", "nn",
		"nn", "s" } ;

	/**
	 * Each must equal the index of its name in ACTION_NAMES and ACTION_ARGS.
	 */
	int ACT_MAP = 0, ACT_UNMAP = 1, ACT_ALTMAP = 2, ACT_CHANGESET = 3, ACT_CHANGECOL = 4,
		ACT_TIMER = 5, ACT_RANDOMTIMER = 6, ACT_MOVE = 7, ACT_NOP = 8, ACT_DEBUG = 9,
		ACT_NOTIFY = 10, ACT_SOUND = 11, ACT_MUSIC = 12, ACT_QUIT = 13, ACT_VIEWPORT = 14,
		ACT_WINDOWSIZE = 15, ACT_SHELL = 16 ;
}
