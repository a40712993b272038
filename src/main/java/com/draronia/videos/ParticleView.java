/*
 * Draws 40 translucent dots at random spots and, while running, moves each by its own small
 * velocity on every frame. Positions are kept as 0..1 fractions of the view, so a resize rescales
 * them instead of losing them. onDraw advances, draws and requests the next frame only while
 * running is set. startAnimation sets the flag and requests the first frame; stopAnimation and
 * detaching clear it, which ends the loop after the current draw.
 */
package com.draronia.videos;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Splash background: small red dots drifting across the view, redrawn every frame between
 * startAnimation() and stopAnimation().
 */
public class ParticleView extends View {
    private static final int COUNT = 40;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    /** Per particle: x and y as fractions of the view size, speed in fractions per frame, radius in px. */
    private final float[] x = new float[COUNT], y = new float[COUNT];
    private final float[] dx = new float[COUNT], dy = new float[COUNT], radius = new float[COUNT];
    private boolean running;

    public ParticleView(Context context) {
        this(context, null);
    }

    public ParticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x66E50914); // AppConstants.RED at 40% alpha
        float density = context.getResources().getDisplayMetrics().density;
        for (int i = 0; i < COUNT; i++) {
            x[i] = random.nextFloat();
            y[i] = random.nextFloat();
            // Horizontal speed is -0.001..0.001 of the width per frame; at 0.001 a dot crosses in
            // 1000 frames, about 17 s at 60 fps.
            dx[i] = (random.nextFloat() - 0.5f) * 0.002f;
            // The speed is 0.0005..0.002 of the height per frame, negated so y decreases.
            dy[i] = -(0.0005f + random.nextFloat() * 0.0015f); // drift upwards
            // Radius is 1..3 dp, converted to pixels with the screen density.
            radius[i] = (1f + random.nextFloat() * 2f) * density;
        }
    }

    /** Starts the drift. Unrelated to View.startAnimation(Animation), which it only overloads. */
    public void startAnimation() {
        running = true;
        postInvalidateOnAnimation();
    }

    /** Stops the drift; the particles stay where they are. */
    public void stopAnimation() {
        running = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        for (int i = 0; i < COUNT; i++) {
            if (running) {
                // Wrap around each edge so the particle count stays constant.
                x[i] = (x[i] + dx[i] + 1f) % 1f;
                // Java's % keeps the dividend's sign, so +1 keeps it positive. For example, y
                // 0.0005 with dy -0.001 becomes (0.0005 - 0.001 + 1) % 1 = 0.9995, so the dot
                // reappears at the bottom.
                y[i] = (y[i] + dy[i] + 1f) % 1f;
            }
            // Positions are scaled by the current size on every draw.
            canvas.drawCircle(x[i] * w, y[i] * h, radius[i], paint);
        }
        // After stopAnimation the frame already requested still draws once without moving, and
        // requests nothing further.
        if (running) postInvalidateOnAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the self-scheduling loop once the view leaves the window; startAnimation must be
        // called again after reattaching.
        running = false;
        super.onDetachedFromWindow();
    }
}
