/*
 * A layout that hands every touch it receives to its delegate, tagged with side 0 when its own id
 * is R.id.stand0 and side 1 for any other id, and it always consumes the event.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import fm.wars.shogiquest.R;

public class StandView extends RelativeLayout {
    public interface TouchDelegate {
        void onStandTouched(int side, MotionEvent event);
    }

    private TouchDelegate delegate;

    public StandView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int id = getId();
        int side = (id == R.id.stand0) ? 0 : 1;
        // The delegate field starts null, so setDelegate must be called before the first touch
        // arrives.
        delegate.onStandTouched(side, event);
        return true;
    }

    public void setDelegate(TouchDelegate delegate) {
        this.delegate = delegate;
    }
}
