/*
 * Checked exception raised when chosen images differ in XY, slice or frame size.
 */
package ZentaRa.ConcatenateOMETIFFs;

class ImageSizeNotMatchingException extends Exception {
		ImageSizeNotMatchingException(String message){
			super(message);
		}
}
