/*
 * Scrolls a line of article text from right to left across the screen without end, like a news
 * ticker. setArticles joins the bodies with a run of spaces and calls startScroll. startScroll
 * replaces any earlier TextView with a new single-line white one, parks it at the screen's right
 * edge and cancels the previous animator. Once the view has been laid out and its width is known,
 * it starts a linear, infinitely repeating translationX animation. Its duration scales with the
 * distance, so the speed stays the same however long the text is.
 */
package fm.wars.gomoku;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

public class ScrollingTicker {
    Context context;
    ViewGroup container;
    TextView textView;
    String separator;
    ObjectAnimator animator;
    /**
     * Screen width in pixels, read once at construction; it sets both the start position and the
     * scroll speed.
     */
    int width;
    String text;

    public ScrollingTicker(Context context, ViewGroup container) {
        this.context = context;
        this.container = container;
        width = MainActivity.getScreenWidth(context);
        new TextView(context);
        separator = "            ";
    }

    private void createTextView() {
        // Removes the previous view from the container first, so repeated setArticles calls never
        // stack several tickers.
        if (textView != null) {
            container.removeView(textView);
            textView = null;
        }

        textView = new TextView(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(lp);
        textView.setTextColor(Color.WHITE);
        textView.setMaxLines(1);
        // No ellipsizing, so the single line keeps its full width and scrolls out in full instead
        // of being cut off with an ellipsis.
        textView.setEllipsize(null);
        textView.setText(text);
    }

    private void attachView() {
        container.addView(textView);
        // Starts the text just beyond the right edge of the screen, so it slides in from
        // off-screen.
        textView.setX(width);
    }

    private void startScroll() {
        createTextView();
        attachView();
        if (animator != null) {
            animator.cancel();
        }
        // Posting defers the work until after layout, when getWidth returns the text's real
        // measured width instead of 0.
        textView.post(new Runnable() {
            @Override
            public void run() {
                // The distance covers the screen width plus the text's own width. Moving the view
                // by this much takes it fully off the left edge.
                int endX = width + textView.getWidth();
                // With a single value, ObjectAnimator animates from the current translationX,
                // which setX has just set, to this target.
                animator = ObjectAnimator.ofFloat(textView, "translationX", -endX);
                // -1 is ValueAnimator.INFINITE, so the scroll restarts from the start position on
                // every cycle.
                animator.setRepeatCount(-1);
                animator.setInterpolator(new LinearInterpolator());
                animator.setDuration(scrollDuration(endX));
                animator.start();
            }
        });
    }

    private int scrollDuration(int length) {
        // Takes 11 seconds per screen width of travel, using integer division. For example, width
        // 1080 and length 1620 give 11000 * 1620 / 1080 = 16500 ms.
        return 11000 * length / width;
    }

    /**
     * An empty article list gives empty text, which still restarts the scroll with an empty view.
     */
    public void setArticles(UserState.CpuGameRecord cpuGameRecord) {
        text = "";
        for (UserState.CpuGameRecord.Article article : cpuGameRecord.articles) {
            // A separator goes in only once text is non-empty, so none leads the line. An empty
            // first body also means no separator before the second one.
            if (text.length() > 0)
                text += separator;
            text += article.body;
        }
        startScroll();
    }
}
