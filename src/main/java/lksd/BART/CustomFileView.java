package lksd.BART;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text of one group or child row of the version and audio file lists, created from the row's XML
 * layout.
 */
public class CustomFileView extends TextView {

	public CustomFileView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
