/*
 * Raised, with a short message, when bytes can't be read as a cel image.
 */
import java.io.IOException;

/**
 * CEL として読めないデータ
 */
public class CellException extends IOException {

	public CellException(String message) {
		super(message) ;
	}
}
