package no.melnebex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** Image button used in the app's layouts. */
public class ASImageButton extends ImageButton {
	public ASImageButton(Context context) {
		super(context);
	}

	public ASImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
