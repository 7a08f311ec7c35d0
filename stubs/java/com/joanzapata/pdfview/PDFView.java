// Stand-in for android-pdfview's PDFView: no rendering; it counts the file's pages, reports them
// to the OnLoadCompleteListener on the main thread, and draws a plain white page with a border.
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.joanzapata.pdfview.listener.OnLoadCompleteListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private int pageCount;
    private final Paint paint = new Paint();

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {
        private final File file;
        private OnLoadCompleteListener onLoad;

        private Configurator(File file) {
            this.file = file;
        }

        /**
         * Ignores its argument, as do showMinimap and enableSwipe below, unlike android-pdfview,
         * which uses them to pick the first page, show a minimap and allow swiping.
         */
        public Configurator defaultPage(int page) {
            return this;
        }

        public Configurator showMinimap(boolean show) {
            return this;
        }

        public Configurator enableSwipe(boolean enable) {
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            this.onLoad = listener;
            return this;
        }

        public void load() {
            // Counts page objects in the raw bytes instead of rendering, unlike the library; a
            // file with two "/Type /Page" entries reports 2.
            final int pages = countPages(file);
            if (pages <= 0) {
                // Not a readable PDF: like the library, never reports loaded.
                Log.w("PDFView", "not a PDF: " + file);
                return;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    pageCount = pages;
                    invalidate();
                    if (onLoad != null) {
                        onLoad.loadComplete(pages);
                    }
                }
            });
        }
    }

    private static int countPages(File file) {
        String text;
        try {
            text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            return 0;
        }
        if (!text.startsWith("%PDF")) {
            return 0;
        }
        int n = 0;
        Matcher m = PAGE.matcher(text);
        while (m.find()) {
            n++;
        }
        return n;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount == 0) {
            return;
        }
        float margin = 16 * getResources().getDisplayMetrics().density;
        float right = getWidth() - margin;
        float bottom = Math.min(getHeight() - margin, margin + (right - margin) * 297f / 210f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRect(margin, margin, right, bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.GRAY);
        canvas.drawRect(margin, margin, right, bottom, paint);
    }
}
