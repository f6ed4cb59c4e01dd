/*
 * Draws a vertical index strip for a RecyclerView by sampling characters from the back-data array
 * into as many cells as fit the view height, and lets the user drag on it to scroll the list. Font
 * metrics, size and labels are computed lazily on the first draw and again after any size change.
 * Touches map the finger's y position to an item position, turning the ListingAdapter's
 * fast-scroll mode on at touch down and off at up or cancel. Until a RecyclerView is set, touches
 * get the default View handling.
 */
package com.zalvavio.musicxand.fragment.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvavio.musicxand.WLog;
import com.zalvavio.musicxand.adapter.ListingAdapter;

public class RecyclerViewIndexBar extends View {

    /**
     * Indexed by the initial-consonant number of a precomposed Hangul syllable, so the 19 entries
     * follow that order.
     */
    private static final char CHO[] = {0x3131, 0x3132, 0x3134, 0x3137, 0x3138,        //ㄱ, ㄲ, ㄴ, ㄷ, ㄸ,
            0x3139, 0x3141, 0x3142, 0x3143, 0x3145,        //ㄹ, ㅁ, ㅂ, ㅃ, ㅅ,
            0x3146, 0x3147, 0x3148, 0x3149, 0x314a,        //ㅆ, ㅇ, ㅈ, ㅉ, ㅊ,
            0x314b, 0x314c, 0x314d, 0x314e};            //ㅋ, ㅌ, ㅍ, ㅎ

    private RecyclerView recyclerView = null;
    private boolean initialized = false;
    private char [] indices = new char[0];
    private char [] backDataForIndices = null;

    public int viewWidth;
    public int viewHeight;

    public float fontOffset;
    public int cellSize;
    public int textSize;
    public float displayDensity;

    public Paint paint;

    private Context mContext;

    public RecyclerViewIndexBar(Context context) {
        this(context, null);
    }

    public RecyclerViewIndexBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerViewIndexBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mContext = context;
    }

    private void initialize() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        displayDensity = metrics.density;
        textSize = (int)(16 * displayDensity);

        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Cell height is the font's full line height plus 3dp of padding.
        cellSize = (int)(fm.descent - fm.ascent + (3 * displayDensity));
        // Ascent is negative, so this is the offset from the baseline to the glyph centre;
        // drawCellAt subtracts it to centre text vertically.
        fontOffset = (fm.descent + fm.ascent) / 2;
        
        viewWidth = getWidth();
        viewHeight = getHeight();
        
        updateIndices();

        initialized = true;
    }

    /**
     * Before the first draw the data is only stored, and initialize builds the labels from it.
     */
    public void setBackDataForIndices(char[] data) {
        backDataForIndices = data;
        if (initialized)
            updateIndices();
    }

    private void updateIndices()
    {
        if (backDataForIndices == null)
            return;

        // One label per whole cell that fits; with no data the strip is empty.
        int n = backDataForIndices.length == 0 ? 0 : (int)(viewHeight / cellSize);
        indices = new char[n];

        for (int i = 0; i < indices.length; i++) {
            // Spreads the cells evenly so the first gets item 0 and the last gets the final item,
            // e.g. 100 items over 15 cells gives cell 7 the index 99*7/14 = 49.
            int idx = n > 1 ? (backDataForIndices.length - 1) * i / (n - 1) : 0;
            idx = Math.min(backDataForIndices.length - 1, idx);
            indices[i] = backDataForIndices[idx];
            // Hangul syllables are reduced to their initial consonant
            if (indices[i] >= 0xAC00 && indices[i] < 0xD800) {
                char code = (char)(backDataForIndices[idx] - 0xAC00);
                // A syllable's offset from 0xAC00 is (initial*21 + medial)*28 + final, so dropping
                // the final and dividing by 28 and then 21 leaves the initial, e.g. offset 588
                // gives 1, which is ㄲ.
                char uniChar = (char)((code - (code % 28)) / 28 / 21);
                indices[i] = CHO[uniChar];
            }
            else if (indices[i] >= 97 && indices[i] < 123) {
                // Lowercase ASCII letters become uppercase.
                indices[i] -= 32;
            }
        }

        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Forces initialize on the next draw so the size, cell count and labels are recomputed.
        initialized = false;
    }

    public void drawCellAt(int idx, Canvas canvas)
    {
        final int areaWidth = viewWidth;
        final int y = cellSize * idx;
        final int xRel = 0;

        Rect bound = new Rect();
        String c = String.valueOf(indices[idx]);
        paint.getTextBounds(c, 0, c.length(), bound);

        // Centres the label horizontally by its measured width and vertically on the cell's
        // middle.
        canvas.drawText(c,
                xRel + (areaWidth - xRel - bound.width()) / 2.0f,
                y + ((cellSize + y - y) / 2.0f) - fontOffset, paint);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!initialized)
            initialize();

        super.draw(canvas);

        for (int j = 0; j < indices.length; j++)
        {
            // A label equal to the one before it is skipped, leaving its cell blank rather than
            // moving later labels up.
            if (j > 0 && indices[j] == indices[j-1]) {
                continue;
            }

            drawCellAt(j, canvas);
        }
    }

    public void setRecyclerView(RecyclerView rv)
    {
        recyclerView = rv;
    }

    @Override
    public boolean performClick() {
        // Reports the click as handled without the default click processing.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        if (recyclerView == null) {
            return super.onTouchEvent(event);
        }

        // Up and cancel are handled before the bounds check so fast-scroll mode is cleared even
        // when the finger has left the strip.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter instanceof ListingAdapter) {
                ((ListingAdapter)adapter).setFastScrollModeOff();
            }

            return true;
        }

        if (x < 0 || x >= viewWidth || y < 0 || y >= viewHeight) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter instanceof ListingAdapter) {
                    ((ListingAdapter)adapter).setFastScrollModeOn();
                }
                // fall through to scroll
            case MotionEvent.ACTION_MOVE:

                if (backDataForIndices == null)
                    break;
                int interval = viewHeight - cellSize * 2;
                // Maps y from the band starting one cell below the top onto positions, e.g. height
                // 600, cell 40 and 100 entries give y=300 the value 260*600/520*100/600 = 50; the
                // result is then clamped to 0..length-1.
                int scrollIdx = Math.max(0, (int) ((y - cellSize) * viewHeight / interval * backDataForIndices.length / viewHeight));
                scrollIdx = Math.min(backDataForIndices.length - 1, scrollIdx);
                recyclerView.scrollToPosition(scrollIdx);
                WLog.e("scroll to position " + scrollIdx);
                break;
        }
        return true;
    }
}
