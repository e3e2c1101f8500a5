package lksd.BART;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text of one row of the update list, created from the row's XML layout.
 */
public class UpdateTextView extends TextView {

	public UpdateTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
