/*
 * Forwards progress notes, values and maximums unchanged to the ProgressCallbackInterface given at
 * construction, so reporting code needs only these two calls and not the receiver's class.
 */
package lksd.BART;

public class ProgressCallbackClass {
    private ProgressCallbackInterface mainClass;

    public ProgressCallbackClass(ProgressCallbackInterface mainCl)
    {
        mainClass = mainCl;
    }
    
    public void setProgress(String note, int value) {
        mainClass.setProgress(note, value);
    }

    public void setProgressMaximum(int maxValue) {
        mainClass.setProgressMaximum(maxValue);
    }
    
    public interface ProgressCallbackInterface {
        void setProgress(String note, int value);
        void setProgressMaximum(int maxValue);
    }
}
