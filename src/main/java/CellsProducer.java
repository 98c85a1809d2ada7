/*
 * Hands a block of ARGB pixels to AWT image consumers as one finished frame. The caller sizes it
 * with setClip and fills pixels with a row stride of w. addConsumer then sends the whole w by h
 * array in a single top-down setPixels call and marks the image complete, so nothing is tracked
 * between calls.
 */
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Arrays;

/**
 * 描画領域の画素から領域の大きさのイメージを作ります
 */
public class CellsProducer implements ImageProducer {

	// 領域の画素 (1 行 w 画素)
	int[]	pixels ;

	private int	w, h ;

	/**
	 * 描画領域を設定します
	 */
	public void setClip(int x, int y, int w, int h) {
		// x and y are not stored, so pixel index 0 is the clip's top-left corner.
		this.w = w ;
		this.h = h ;
	}

	/**
	 * 領域を一色で塗ります
	 * @param argb 色
	 */
	public void clear(int argb) {
		Arrays.fill(pixels, 0, w * h, argb) ;
	}

	public void addConsumer(ImageConsumer ic) {
		ColorModel cm = ColorModel.getRGBdefault() ;
		ic.setDimensions(w, h) ;
		ic.setColorModel(cm) ;
		ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES |
				ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME) ;
		ic.setPixels(0, 0, w, h, cm, pixels, 0, w) ;
		ic.imageComplete(ImageConsumer.STATICIMAGEDONE) ;
	}

	public boolean isConsumer(ImageConsumer ic) {
		return false ;
	}

	public void removeConsumer(ImageConsumer ic) {}

	public void startProduction(ImageConsumer ic) {
		addConsumer(ic) ;
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic) {}
}
