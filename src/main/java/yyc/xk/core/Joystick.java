/*
 * Turns touch gestures into a pan offset and zoom for the wallpaper view, and reports them from a
 * background loop. onTouchEvent runs on the caller's thread: it adds drag distances to xOffset and
 * yOffset and multiplies zoom by the pinch ratio. About every 5 ms, the thread from start
 * recomputes bounds from the renderer's live zoom and scale, eases offsets and zoom toward nearby
 * targets, clamps, and calls onMove. Both sides hold this object's lock. start must run before
 * stop, and reset restores zoom 1 with zero offsets.
 */
package yyc.xk.core;

import android.os.SystemClock;
import android.view.MotionEvent;
import yyc.xk.core.LiveWallpaperService.WallpaperEngine.WallpaperGLView;

public class Joystick {

    /**
     * Its renderer supplies the scale and zoom that are read on every pass and on every touch
     * event.
     */
    WallpaperGLView view;
    float xOffset = 0; //[-xMax,xMax]
    float yOffset = 0; //[-yMax,yMax]
    MoveCallback callback;
    boolean touching = false;
    float touchX = 0;
    float touchY = 0;
    /**
     * width and height are the view size in pixels. They choose the portrait or landscape branch
     * and turn drag distances into offsets. pointerCount is the finger count of the last handled
     * event; a value of 0 makes the next MOVE only re-anchor.
     */
    int videoWidth, videoHeight, height, width, pointerCount = 0;
    /**
     * When false, the loop skips all easing but still clamps and reports, so touch input alone
     * moves the image.
     */
    boolean enabled;
    /**
     * Offset bounds, recomputed on each pass from the renderer's current zoom and scale.
     */
    float xMax, yMax;
    /**
     * Zoom owned here. The loop clamps it to 0.16 through 3 and hands it to onMove; the renderer's
     * own zoom is read separately for the bounds.
     */
    float zoom;
    /**
     * Taken once at construction, so later renderer scale changes do not move the zoom snap
     * targets. When the renderer's zoom times scaleX is 1, xLimit drops to 0.
     */
    float invScaleX, invScaleY;

    public Joystick(
            WallpaperGLView view, int width, int height, int videoWidth, int videoHeight, MoveCallback callback
    ) {
        this.view = view;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.height = height;
        this.width = width;
        // Starts from the renderer's current offsets and zoom, so the first onMove continues from
        // the values the renderer already holds.
        this.xOffset = view.renderer.offsetX;
        this.yOffset = view.renderer.offsetY;
        this.zoom = view.renderer.zoom;
        this.callback = callback;
        this.invScaleX = 1.0f / view.renderer.scaleX;
        this.invScaleY = 1.0f / view.renderer.scaleY;
    }

    Thread thread;
    float xRange;
    float yRange;
    /**
     * Wall-clock time at the end of the previous pass. Each pass scales its easing steps by the
     * milliseconds elapsed since then.
     */
    long lastTimeMillis = 0;
    /**
     * Snap window half-width in offset units, before division by zoom and scale. recoverBase is
     * the easing speed in offset units per millisecond.
     */
    float rangeBase = 0.04f;
    float recoverBase = 0.0004f;
    float xLimit;
    float yLimit;
    float xRecover;
    float yRecover;
    float zoomDamping = 0.015f;
    /**
     * Zoom change per millisecond while snapping, which is about 0.001 per pass at the 5 ms sleep.
     */
    float zoomStep = 0.0002f;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Requires start to have run first; otherwise thread is null and this throws
     * NullPointerException.
     */
    public void stop() {
        thread.interrupt();
    }

    public void start() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                lastTimeMillis = System.currentTimeMillis();
                // Ends once stop interrupts the thread. The flag is checked only here, so a pass
                // already under way still finishes and reports.
                while (!thread.isInterrupted()) {
                    long nowTimeMillis = System.currentTimeMillis();
                    // Makes every easing speed per millisecond rather than per pass.
                    long dtime = nowTimeMillis - lastTimeMillis;
                    // Portrait branch. An x offset unit is half the width and a y unit is half the
                    // height, so scaling the y margin, range and speed by width / height keeps
                    // them the same pixel span as on x. For example, with width 1080, height 1920
                    // and zoom * scale 1, xRange 0.04 times 540 px is 21.6 px, and yRange 0.0225
                    // times 960 px is also 21.6 px.
                    if (height > width) {
                        // Example: with zoom * scaleX equal to 2, xMax is (2 + 1 - 0.2) / 2 = 1.4.
                        xMax = Math.abs ( (view.renderer.zoom * view.renderer.scaleX + 1 - 0.2f) / view.renderer.zoom / view.renderer.scaleX );
                        yMax = Math.abs ( (view.renderer.zoom * view.renderer.scaleY + 1 - 0.2f*width / height) / view.renderer.zoom / view.renderer.scaleY );
                        xRange = rangeBase / view.renderer.zoom / view.renderer.scaleX;
                        yRange = rangeBase / view.renderer.zoom / view.renderer.scaleY * width / height;
                        xRecover = recoverBase / view.renderer.zoom / view.renderer.scaleX;
                        yRecover = recoverBase / view.renderer.zoom / view.renderer.scaleY * width / height;
                    } else {
                        // Landscape or square branch. It matches the portrait branch with the axes
                        // swapped, so the x quantities are scaled by height / width.
                        xMax = Math.abs ( (view.renderer.zoom * view.renderer.scaleX + 1 - 0.2f*height / width) / view.renderer.zoom / view.renderer.scaleX );
                        yMax = Math.abs ( (view.renderer.zoom * view.renderer.scaleY + 1 - 0.2f) / view.renderer.zoom / view.renderer.scaleY );
                        xRange = rangeBase / view.renderer.zoom / view.renderer.scaleX * height / width;
                        yRange = rangeBase / view.renderer.zoom / view.renderer.scaleY;
                        xRecover = recoverBase / view.renderer.zoom / view.renderer.scaleX * height / width;
                        yRecover = recoverBase / view.renderer.zoom / view.renderer.scaleY;
                    }
                    // With zoom * scaleX equal to 2, xLimit is |1 - 2| / 2 = 0.5; it is 0 when the
                    // product is 1.
                    xLimit = Math.abs ( (1 - view.renderer.zoom * view.renderer.scaleX) / view.renderer.zoom / view.renderer.scaleX );
                    yLimit = Math.abs ( (1 - view.renderer.zoom * view.renderer.scaleY) / view.renderer.zoom / view.renderer.scaleY );
                    // Touch events change the offsets and zoom on another thread; each pass and
                    // each event takes this object's lock, so neither loses the other's update.
                    synchronized (Joystick.this) {
                        if (enabled) {

                            // Zoom snap window, which grows with this object's zoom: 0.04 at zoom
                            // 1 and 0.12 at zoom 3.
                            float magneticPrecision = rangeBase * zoom;
                            // Used only when the two zoom targets lie within 2 * magneticPrecision
                            // of each other, so their windows overlap; then only the larger target
                            // is tried.
                            boolean xTargetLarger = invScaleX > invScaleY;
                            // Ease offsets onto the edge limits when they are close to them
                            if (xLimit > xRange) {
                                if (xLimit - xRange < xOffset && xOffset < xLimit + xRange && xOffset != 0) {
                                    if (xOffset < xLimit) {
                                        // Each pass moves by dtime * xRecover and clamps at the
                                        // limit to avoid overshoot. With xLimit 0.5, xRecover
                                        // 0.0004 and dtime 5, an offset of 0.47 becomes 0.472 and
                                        // reaches 0.5 after 15 passes.
                                        xOffset += dtime * xRecover;
                                        if (xOffset > xLimit) {
                                            xOffset = xLimit;
                                        }
                                    } else if (xOffset > xLimit) {
                                        xOffset -= dtime * xRecover;
                                        if (xOffset < xLimit) {
                                            xOffset = xLimit;
                                        }
                                    }
                                } else if (-xLimit + xRange > xOffset && xOffset > -xLimit - xRange && xOffset != 0) {
                                    if (xOffset < -xLimit) {
                                        xOffset += dtime * xRecover;
                                        if (xOffset > -xLimit) {
                                            xOffset = -xLimit;
                                        }
                                    } else if (xOffset > -xLimit) {
                                        xOffset -= dtime * xRecover;
                                        if (xOffset < -xLimit) {
                                            xOffset = -xLimit;
                                        }
                                    }
                                }
                            } else {
                                if (xOffset > 0) {
                                    if (xLimit - xRange < xOffset && xOffset < xLimit + xRange && xOffset != 0) {
                                        if (xOffset < xLimit) {
                                            xOffset += dtime * xRecover;
                                            if (xOffset > xLimit) {
                                                xOffset = xLimit;
                                            }
                                        } else if (xOffset > xLimit) {
                                            xOffset -= dtime * xRecover;
                                            if (xOffset < xLimit) {
                                                xOffset = xLimit;
                                            }
                                        }
                                    }
                                } else {
                                    if (-xLimit + xRange > xOffset && xOffset > -xLimit - xRange && xOffset != 0) {
                                        if (xOffset < -xLimit) {
                                            xOffset += dtime * xRecover;
                                            if (xOffset > -xLimit) {
                                                xOffset = -xLimit;
                                            }
                                        } else if (xOffset > -xLimit) {
                                            xOffset -= dtime * xRecover;
                                            if (xOffset < -xLimit) {
                                                xOffset = -xLimit;
                                            }
                                        }
                                    }
                                }
                            }

                            // The same easing on y, against yLimit, yRange and yRecover.
                            if (yLimit > yRange) {
                                if (yLimit - yRange < yOffset && yOffset < yLimit + yRange && yOffset != 0) {
                                    if (yOffset < yLimit) {
                                        yOffset += dtime * yRecover;
                                        if (yOffset > yLimit) {
                                            yOffset = yLimit;
                                        }
                                    } else if (yOffset > yLimit) {
                                        yOffset -= dtime * yRecover;
                                        if (yOffset < yLimit) {
                                            yOffset = yLimit;
                                        }
                                    }
                                } else if (-yLimit + yRange > yOffset && yOffset > -yLimit - yRange && yOffset != 0) {
                                    if (yOffset < -yLimit) {
                                        yOffset += dtime * yRecover;
                                        if (yOffset > -yLimit) {
                                            yOffset = -yLimit;
                                        }
                                    } else if (yOffset > -yLimit) {
                                        yOffset -= dtime * yRecover;
                                        if (yOffset < -yLimit) {
                                            yOffset = -yLimit;
                                        }
                                    }
                                }
                            } else {
                                if (yOffset > 0) {
                                    if (yLimit - yRange < yOffset && yOffset < yLimit + yRange && yOffset != 0) {
                                        if (yOffset < yLimit) {
                                            yOffset += dtime * yRecover;
                                            if (yOffset > yLimit) {
                                                yOffset = yLimit;
                                            }
                                        } else if (yOffset > yLimit) {
                                            yOffset -= dtime * yRecover;
                                            if (yOffset < yLimit) {
                                                yOffset = yLimit;
                                            }
                                        }
                                    }
                                } else {
                                    if (-yLimit + yRange > yOffset && yOffset > -yLimit - yRange && yOffset != 0) {
                                        if (yOffset < -yLimit) {
                                            yOffset += dtime * yRecover;
                                            if (yOffset > -yLimit) {
                                                yOffset = -yLimit;
                                            }
                                        } else if (yOffset > -yLimit) {
                                            yOffset -= dtime * yRecover;
                                            if (yOffset < -yLimit) {
                                                yOffset = -yLimit;
                                            }
                                        }
                                    }
                                }
                            }

                            // Targets more than two windows apart cannot both match, so invScaleX
                            // is tried first and invScaleY second. Zoom snaps only while the
                            // matching offset sits within its range of the centre.
                            if (Math.abs(invScaleX - invScaleY) > magneticPrecision * 2){
                                if (invScaleX - magneticPrecision < zoom && zoom < invScaleX + magneticPrecision && xOffset > -xRange && xOffset < xRange) {
                                    // x Magnetic
                                    if (zoom < invScaleX) {
                                        // Example: with zoom 0.98, invScaleX 1.0 and dtime 5, zoom
                                        // becomes 0.981 after this pass and reaches 1.0 after 20
                                        // passes, where the clamp stops it.
                                        zoom += dtime * zoomStep;
                                        if (zoom > invScaleX) {
                                            zoom = invScaleX;
                                        }
                                    } else if (zoom > invScaleX) {
                                        zoom -= dtime * zoomStep;
                                        if (zoom < invScaleX) {
                                            zoom = invScaleX;
                                        }
                                    }
                                } else if (invScaleY - magneticPrecision < zoom && zoom < invScaleY + magneticPrecision && yOffset > -yRange  && yOffset < yRange) {
                                    // y Magnetic
                                    if (zoom < invScaleY) {
                                        zoom += dtime * zoomStep;
                                        if (zoom > invScaleY) {
                                            zoom = invScaleY;
                                        }
                                    } else if (zoom > invScaleY) {
                                        zoom -= dtime * zoomStep;
                                        if (zoom < invScaleY) {
                                            zoom = invScaleY;
                                        }
                                    }
                                }
                            }
                            else {
                                // The windows overlap here, so only the larger of invScaleX and
                                // invScaleY serves as the target.
                                if (xTargetLarger) {
                                    if (invScaleX - magneticPrecision < zoom && zoom < invScaleX + magneticPrecision && xOffset > -xRange && xOffset < xRange) {
                                        // x Magnetic
                                        if (zoom < invScaleX) {
                                            zoom += dtime * zoomStep;
                                            if (zoom > invScaleX) {
                                                zoom = invScaleX;
                                            }
                                        } else if (zoom > invScaleX) {
                                            zoom -= dtime * zoomStep;
                                            if (zoom < invScaleX) {
                                                zoom = invScaleX;
                                            }
                                        }
                                    }
                                }
                                else{
                                    if (invScaleY - magneticPrecision < zoom && zoom < invScaleY + magneticPrecision && yOffset > -yRange  && yOffset < yRange) {
                                        // y Magnetic
                                        if (zoom < invScaleY) {
                                            zoom += dtime * zoomStep;
                                            if (zoom > invScaleY) {
                                                zoom = invScaleY;
                                            }
                                        } else if (zoom > invScaleY) {
                                            zoom -= dtime * zoomStep;
                                            if (zoom < invScaleY) {
                                                zoom = invScaleY;
                                            }
                                        }
                                    }
                                }
                            }
                            // While zoom is at or below invScaleX, an offset within half the snap
                            // window of 0 eases to exactly 0, with a clamp so it does not cross.
                            if (invScaleX >= zoom && xOffset > -xRange/2 && xOffset < xRange/2) {
                                if (xOffset < 0) {
                                    xOffset += dtime * xRecover;
                                    if (xOffset > 0) {
                                        xOffset = 0;
                                    }
                                } else if (xOffset > 0) {
                                    xOffset -= dtime * xRecover;
                                    if (xOffset < 0) {
                                        xOffset = 0;
                                    }
                                }
                            }
                            if (invScaleY >= zoom && yOffset > -yRange/2 && yOffset < yRange/2) {
                                if (yOffset < 0) {
                                    yOffset += dtime * yRecover;
                                    if (yOffset > 0) {
                                        yOffset = 0;
                                    }
                                } else if (yOffset > 0) {
                                    yOffset -= dtime * yRecover;
                                    if (yOffset < 0) {
                                        yOffset = 0;
                                    }
                                }
                            }

                        }
                        // Clamping sits outside the enabled check, so drags from onTouchEvent stay
                        // within ±xMax and ±yMax even with easing off.
                        if (xOffset > xMax) xOffset = xMax;
                        if (xOffset < -xMax) xOffset = -xMax;
                        if (yOffset > yMax) yOffset = yMax;
                        if (yOffset < -yMax) yOffset = -yMax;

                        // These bounds apply to pinch results too, so a pinch that would give 4 is
                        // reported as 3.
                        if (zoom > 3f) zoom = 3f;
                        if (zoom < 0.16f) zoom = 0.16f;

                        // Runs on the loop thread while this lock is held, so touch events wait
                        // until onMove returns. It fires on every pass, even when nothing changed.
                        callback.onMove(xOffset, yOffset, zoom);
                    }
                    // Set after the locked section and onMove, so their time is left out of the
                    // next dtime.
                    lastTimeMillis = System.currentTimeMillis();
                    // SystemClock.sleep does not throw on interrupt and leaves the interrupt flag
                    // set, so the loop test sees the stop request after waking.
                    SystemClock.sleep(5);
                }
            }
        });
        thread.start();
    }

    /**
     * Holds the lock so that no pass sees a partial reset; the new values are reported on the next
     * pass.
     */
    public synchronized void reset() {
        this.zoom = 1.0f;
        this.yOffset = 0;
        this.xOffset = 0;
    }
    float lastSpread;

    public synchronized void onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The touch position is divided by scale and the renderer's zoom, so a MOVE
                // difference is in the same units. As a result, a given finger travel changes the
                // offset less when zoomed in.
                touchX = ev.getX() / view.renderer.scaleX / view.renderer.zoom;
                touchY = ev.getY() / view.renderer.scaleY / view.renderer.zoom;
                pointerCount = ev.getPointerCount();
                touching = true;
                break;

            case MotionEvent.ACTION_MOVE:
                // A MOVE without a preceding DOWN is ignored.
                if (!touching) return;
                if (ev.getPointerCount() == 1) {
                    // Adds movement only when the previous event also had one finger; otherwise
                    // this MOVE just re-anchors touchX and touchY. Example with scale and zoom 1
                    // and width 1080: a 108 px drag to the right adds 0.2 to xOffset.
                    if (pointerCount == 1) {
                        this.xOffset += (2f * (ev.getX() / view.renderer.scaleX / view.renderer.zoom - touchX)) / width;
                    }
                    touchX = ev.getX() / view.renderer.scaleX / view.renderer.zoom;
                    if (pointerCount == 1) {
                        // y is subtracted, so dragging down lowers yOffset.
                        this.yOffset -= (2f * (ev.getY() / view.renderer.scaleY / view.renderer.zoom - touchY)) / height;
                    }
                    touchY = ev.getY() / view.renderer.scaleY / view.renderer.zoom;
                } else if (ev.getPointerCount() == 2) {
                    // Pinch to zoom
                    if (pointerCount == 2) {
                        // Scales zoom by the ratio of the new finger spread to the last one;
                        // spreading from 300 px to 330 px multiplies zoom by 1.1.
                        this.zoom *= distance(ev.getX(0), ev.getY(0), ev.getX(1), ev.getY(1)) / lastSpread;
                    }
                    lastSpread = distance(ev.getX(0), ev.getY(0), ev.getX(1), ev.getY(1));
                    // Two finger scroll
                    if (pointerCount == 2) {
                        // Unlike the one-finger path, the midpoint is divided by scale only, not
                        // by zoom. Any change in finger count resets pointerCount to 0 first, so a
                        // one-finger anchor is never subtracted from a two-finger midpoint.
                        this.xOffset += (2f * ((ev.getX(0) + ev.getX(1)) / 2 / view.renderer.scaleX - touchX)) / width;
                    }
                    touchX = (ev.getX(0) + ev.getX(1)) / 2 / view.renderer.scaleX;
                    if (pointerCount == 2) {
                        this.yOffset -= (2f * ((ev.getY(0) + ev.getY(1)) / 2 / view.renderer.scaleY - touchY)) / height;
                    }
                    touchY = (ev.getY(0) + ev.getY(1)) / 2 / view.renderer.scaleY;
                }
                break;

            case MotionEvent.ACTION_UP:
                // Clear touch state
                touching = false;
                break;

            default:
                // Pointer-down and pointer-up actions carry an index, so they land here. A finger
                // added or lifted makes the next MOVE only reset the reference point, even when
                // one finger lifts and another lands between two MOVEs.
                pointerCount = 0;
                return;
        }
        // Recorded so the next MOVE can tell whether the finger count stayed the same. A MOVE with
        // three or more fingers changes nothing.
        pointerCount = ev.getPointerCount();
    }

    public float distance(float x1, float y1, float x2, float y2) {
        // Euclidean distance in raw event pixels, used for the pinch ratio.
        return (float) Math.sqrt(Math.abs(x1 - x2) * Math.abs(x1 - x2) + Math.abs(y1 - y2) * Math.abs(y1 - y2));
    }

    /**
     * Called from the loop thread on every pass with the clamped offsets and zoom.
     */
    public interface MoveCallback {
        void onMove(float x, float y, float zoom);
    }
}
