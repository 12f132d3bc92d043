/*
 * Loads image bytes from a content Uri or stream and draws them as a Drawable. When the bytes
 * decode as a Movie, each draw picks a frame time from uptime, renders that frame into an
 * offscreen ARGB bitmap and invalidates again while running. Otherwise the decoded still bitmap is
 * drawn as is. The loaders return null unless a bitmap exists, so any returned instance has one.
 * start, stop and restart share startTime and elapsedTime, and frames only advance after start()
 * is called.
 */
package com.teltario.asusincallui.widget;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An animated Drawable that plays a Movie, or shows a still bitmap when the
 * stream cannot be decoded as a Movie.
 */
public class AsusAnimeDrawable extends Drawable implements Animatable {
    private static final String TAG = AsusAnimeDrawable.class.getSimpleName();

    private Movie movie;
    /**
     * Holds either the decoded still image or the offscreen buffer that movie frames are drawn
     * into; hasBitmap tests this field.
     */
    private Bitmap frameBitmap;
    private Canvas frameCanvas;

    private Paint paint = new Paint();
    private boolean looping;
    private boolean running;
    private long startTime;
    private int elapsedTime;

    /**
     * Private, so instances come only from loadFromStream, which enforces the non-null bitmap
     * rule.
     */
    private AsusAnimeDrawable() {
        paint.setAntiAlias( true );
        paint.setFilterBitmap(true);
        paint.setDither(true);
        running = false;
        looping = true;
    }

    /**
     * A missing file is logged and yields null, and the stream is closed in finally whatever the
     * outcome.
     */
    public static AsusAnimeDrawable loadFromUri(ContentResolver resolver, Uri uri) {
        AsusAnimeDrawable anime = null;
        InputStream inputStream = null;
        try {
            inputStream = resolver.openInputStream(uri);
            anime = loadFromStream(inputStream);
        } catch (FileNotFoundException e) {
            Log.w(TAG, "loadFromUri: file is not Found, uri=" + uri);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return anime;
    }

    public static AsusAnimeDrawable loadFromStream(InputStream inputStream) {
        AsusAnimeDrawable anim = new AsusAnimeDrawable();
        byte[] data;
        try {
            // The whole stream is read into memory because both decoders below take a complete
            // byte array.
            data = readAll(inputStream);
        } catch (IOException e) {
            Log.w(TAG, "loadFromStream: failed to read stream", e);
            return null;
        }
        anim.movie =  Movie.decodeByteArray(data, 0, data.length);
        if (anim.movie == null) {
            Log.w(TAG, "loadFromStream: Stream is not GIT file. Try decode with bitmap");
            anim.frameBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            anim.invalidateSelf();
        }
        else {
            anim.createFrameBuffer();
        }
        // getIntrinsicWidth and getIntrinsicHeight dereference frameBitmap, so only instances with
        // a bitmap are handed out.
        return (anim.hasBitmap()) ? anim : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // A null stream gives an empty array rather than an exception.
        if (in == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private void createFrameBuffer() {
        if (movie != null) {
            // The buffer has the movie's own size; draw scales it to the drawable's bounds.
            frameBitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
            frameCanvas = new Canvas(frameBitmap);
            movie.setTime(0);
            // restart resets the clock but leaves running false, so the movie holds its first
            // frame until start.
            restart();
        }
    }

    /**
     * Example: duration 1000 ms and 2500 ms since startTime gives 2500 % 1000 = 500. A zero
     * duration stays at 0, which avoids a modulo by zero.
     */
    private int computeCurrentTime() {
        int time = 0;

        if (movie != null) {
            int duration = movie.duration();
            if (duration != 0){
                if (!looping && SystemClock.uptimeMillis() - startTime > duration){
                    time = duration - 1;
                } else {
                    time = (int)(SystemClock.uptimeMillis() - startTime) % duration;
                }
            }
        }
        return time;
    }

    private void renderFrame() {
        if (hasMovie()) {
            if (isRunning()){
                elapsedTime = computeCurrentTime();
                movie.setTime(elapsedTime);
            }
            // Clearing first stops pixels of the previous frame showing through transparent areas
            // of the new one.
            frameBitmap.eraseColor(Color.TRANSPARENT);
            movie.draw(frameCanvas, 0, 0);
        }
    }

    private void stopIfFinished() {
        // Compares against duration - 1, the exact value computeCurrentTime clamps to once a
        // non-looping movie has passed its end.
        if(hasMovie() && !looping && (elapsedTime == (movie.duration() - 1))) {
            stop();
        }
    }

    public void restart(){
        startTime = SystemClock.uptimeMillis();
        elapsedTime = 0;
        invalidateSelf();
    }

    public boolean hasMovie() {
        return movie != null;
    }

    public boolean hasBitmap() {
        return frameBitmap != null;
    }

    @Override
    public void draw(Canvas canvas) {
        if (hasBitmap()) {
            renderFrame();
            canvas.drawBitmap(frameBitmap, null, getBounds(), this.paint);
            stopIfFinished();
            if(hasMovie() && isRunning()) {
                // Self-invalidation schedules the next draw, which drives the animation loop only
                // while running.
                invalidateSelf();
            }
        }
    }

    @Override
    public int getIntrinsicHeight() { return frameBitmap.getHeight();}

    @Override
    public int getIntrinsicWidth() {return frameBitmap.getWidth();}

    @Override
    public int getOpacity() {
        // Opacity follows the paint alpha, not the bitmap's pixels.
        return this.paint.getAlpha() == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        this.paint.setColorFilter(cf);
    }

    @Override
    public void start() {
        running = true;
        // Shifting startTime back by elapsedTime makes playback resume where it stopped; for
        // example, stopping at 300 ms sets startTime to now minus 300.
        startTime = SystemClock.uptimeMillis() - elapsedTime;
        invalidateSelf();
    }

    @Override
    public void stop() {
        // Only the flag is cleared; later draws skip setTime and keep showing the last frame set.
        running = false;
    }
}
