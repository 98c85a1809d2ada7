import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import jp.gr.java_conf.dangan.util.lha.LhaHeader;
import jp.gr.java_conf.dangan.util.lha.LhaInputStream;

/**
 * LZH 書庫: 読み込むと現在のエントリの展開済みデータを返します (展開は jlha)
 */
public class LZHInputStream extends FilterInputStream {

	/**
	 * @param in 書庫の入力ストリーム
	 */
	public LZHInputStream(InputStream in) {
		// Reads go through LhaInputStream, so they return the current entry's expanded bytes.
		super(new LhaInputStream(in)) ;
	}

	/**
	 * 次のエントリに進みます
	 * @return エントリ, 最後の後は null
	 */
	public LZHEntry getNextEntry() throws IOException {
		// in is the LhaInputStream wrapped by the constructor.
		LhaHeader header = ((LhaInputStream)in).getNextEntry() ;
		if (header == null) return null ;
		LZHEntry entry = new LZHEntry() ;
		entry.filename = header.getPath() ;
		return entry ;
	}
}
