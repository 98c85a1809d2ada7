/**
 * cnf の '#' 行で置かれるセル
 */
public class KissCell {

	// Mark, 耐久力, パレット番号, 透明度 (0..255)
	int		mark, fix, palno, transparency ;

	// イメージの大きさとオフセット
	int		width, height, ofsx, ofsy ;

	// ファイル名とコメント
	String	name, comment ;

	// 表示するセット
	boolean[]	setflag = new boolean[10] ;

	// 隠されているか
	boolean	unmap ;

	/**
	 * Decoded pixels of the file given by name.
	 */
	CellImage	img ;
}
