/*
 * Routes every AbsSpinner.setSelection(int) under Robolectric past ShadowAbsSpinner's override,
 * into the framework's own method. The call goes through a reflector interface whose single method
 * is marked @Direct.
 */
package eu.dordevex.topmetsat;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host part: on a device a spinner reports setSelection to its listener after the next layout.
 * Robolectric's own shadow reports it at once, in the middle of MainActivity's spinner setup.
 */
@Implements(AbsSpinner.class)
public class DeviceSpinnerShadow extends ShadowAbsSpinner {
	@RealObject
	private AbsSpinner spinner;

	@Implementation
	@Override
	protected void setSelection(int position) {
		// reflector binds SpinnerReflector to this real spinner. @Direct sends the call to
		// AbsSpinner's original setSelection; a plain call would come back into this shadow and
		// recurse.
		reflector(SpinnerReflector.class, spinner).setSelection(position);
	}

	@ForType(AbsSpinner.class)
	interface SpinnerReflector {
		@Direct
		void setSelection(int position);
	}
}
