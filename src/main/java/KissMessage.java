/**
 * 診断メッセージをクラス名つきで報告します
 */
public class KissMessage {

	private String className ;

	public KissMessage(String className) {
		this.className = className ;
	}

	/**
	 * メッセージを報告します
	 * @param text メッセージ ("W ..." の形式, 改行つき)
	 */
	public void set(String text) {
		// Printed as given: text carries its own newline.
		System.err.print(className + ": " + text) ;
	}
}
