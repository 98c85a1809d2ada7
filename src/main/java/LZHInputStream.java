import java.io.InputStream;

/**
 * LZH 書庫
 */
public class LZHInputStream extends InputStream {

	public LZHInputStream(InputStream in) {}

	public LZHEntry getNextEntry() {
		return null ;
	}

	public int read() {
		return -1 ;
	}
}
