/**
 * パレット (KCF) : パレットグループ毎の色
 */
public class KissPalette {

	// 1グループの色数, 0 なら未読み込み
	int		colors ;

	// [グループ][色番号] の各成分 (0..255)
	int[][]	r, g, b ;
}
