/**
 * LZH 書庫のエントリ
 */
public class LZHEntry {

	/**
	 * Path of the entry as stored in its header.
	 */
	String	filename ;
}
