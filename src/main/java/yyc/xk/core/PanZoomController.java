/*
 * Turns touch gestures into a pan offset and zoom factor, then runs a background loop that eases
 * those values toward snap positions and reports them. onTouchEvent adds drag deltas to offsetX
 * and offsetY and multiplies zoom by the change in pinch distance. The thread from startThread
 * clamps the values on each pass, can ease them toward edge bounds, a rest zoom and zero, and then
 * passes them to the listener. Both sides change the same fields under this object's lock, while
 * the loop reads sizes and zoom from viewport.metrics outside it. startThread must run before
 * stop.
 */
package yyc.xk.core;

import android.os.SystemClock;
import android.view.MotionEvent;
import render.view.ViewState;

public class PanZoomController {
	public interface OnTransformListener{
		public void onTransform(float offsetX,float offsetY,float zoom); 
	}
	OnTransformListener listener;
	ViewState viewport;
	boolean touching=false;
	/**
	 * lastX and lastY hold the previous pointer position divided by the viewport size. A
	 * lastPointerCount of 0 means no baseline is set yet, so the next MOVE only records one.
	 */
	float lastX=0,lastY=0;int lastPointerCount=0;
	float offsetX,offsetY;
	float maxX,maxY;boolean inertiaEnabled;
	int widthPx,heightPx;
	/**
	 * rangeX and rangeY divide every drag delta and set the aspect ratio used in the loop, so both
	 * must be non-zero.
	 */
	int rangeX,rangeY;
	float xStep,yStep;
	float boundX, boundY;
	float snapX,snapY;
	float pinchDistance;
	/**
	 * restX and restY are the zoom levels at which boundX or boundY becomes zero, fixed from the
	 * metrics at construction. For example, a width of 0.5 gives restX = 2.
	 */
	float zoom, restX, restY;
	/**
	 * friction sets the snap band widths, slowFactor the offset step per millisecond and scaleStep
	 * the zoom step per millisecond. lastTimeMillis marks the end of the previous loop pass.
	 */
	Thread thread;float friction=0.06f;float slowFactor=0.0004f;float springFactor=0.02f;float scaleStep=0.0002f;long lastTimeMillis=0;
	/**
	 * Starts from the viewport's current offsets and zoom, so the first report continues from
	 * there. The loop does not run until startThread is called.
	 */
	public PanZoomController(ViewState viewport,int visibleRangeX,int visibleRangeY,int viewportWidth,int viewportHeight,OnTransformListener listener){
		this.viewport=viewport;this.widthPx=viewportWidth;this.heightPx=viewportHeight;rangeY=visibleRangeY;rangeX=visibleRangeX;
		this.offsetX=viewport.metrics.offsetX;this.offsetY=viewport.metrics.offsetY;zoom=viewport.metrics.zoom;this.listener=listener;
		 restX =  1.0f/viewport.metrics.width;  restY =  1.0f/viewport.metrics.height; 
	}
	/**
	 * Only the fields change here. The listener sees the reset values on the loop's next pass.
	 */
	public synchronized void reset(){
		zoom=1.0f;offsetX=0.0f;offsetY=0.0f;
	}
	public void stop(){
		thread.interrupt();
	}
	public float distance(float x1,float y1,float x2,float y2){
		return (float)Math.sqrt(Math.abs(x1-x2)*Math.abs(x1-x2)+Math.abs(y1-y2)*Math.abs(y1-y2));
	}
	public void startThread(){
		thread=new Thread(new Runnable(){
			public void run(){
				lastTimeMillis = System.currentTimeMillis();
				while(true){
					if(thread.isInterrupted())break;
					// Every step is multiplied by the elapsed time, so easing speed follows the
					// clock rather than the loop rate. For example, 7 ms at an xStep of 0.0004
					// moves the offset by 0.0028.
					long passedTime = System.currentTimeMillis()-lastTimeMillis;
					// The axis with the smaller range has its margin, snap width and step scaled
					// by smaller range over larger range. For example, rangeX = 2 and rangeY = 4
					// halves the y terms.
					if(rangeY>rangeX){
						// Example with zoom 1 and width 1: maxX = (1 + 1 - 0.2) / 1 = 1.8.
						maxX=Math.abs((viewport.metrics.zoom*viewport.metrics.width+1-0.2f)/viewport.metrics.zoom/viewport.metrics.width);
						maxY=Math.abs((viewport.metrics.zoom*viewport.metrics.height+1-0.2f*rangeX/rangeY)/viewport.metrics.zoom/viewport.metrics.height);
						snapX = friction/viewport.metrics.zoom/viewport.metrics.width;
						snapY = friction/viewport.metrics.zoom/viewport.metrics.height*rangeX/rangeY;
						xStep = slowFactor/viewport.metrics.zoom/viewport.metrics.width;
						yStep = slowFactor/viewport.metrics.zoom/viewport.metrics.height*rangeX/rangeY;
					}else{
						maxX=Math.abs((viewport.metrics.zoom*viewport.metrics.width+1-0.2f*rangeY/rangeX)/viewport.metrics.zoom/viewport.metrics.width);
						maxY=Math.abs((viewport.metrics.zoom*viewport.metrics.height+1-0.2f)/viewport.metrics.zoom/viewport.metrics.height);
						snapX = friction/viewport.metrics.zoom/viewport.metrics.width*rangeY/rangeX;
						snapY = friction/viewport.metrics.zoom/viewport.metrics.height;
						xStep = slowFactor/viewport.metrics.zoom/viewport.metrics.width*rangeY/rangeX;
						yStep = slowFactor/viewport.metrics.zoom/viewport.metrics.height;
					}
					// Example with zoom 2 and width 1: boundX = |1 - 2| / 2 = 0.5. When zoom times
					// width is 1, the bound is 0.
					boundX = Math.abs((1.0f - viewport.metrics.zoom * viewport.metrics.width)/viewport.metrics.zoom/viewport.metrics.width);
					boundY = Math.abs((1.0f - viewport.metrics.zoom * viewport.metrics.height)/viewport.metrics.zoom/viewport.metrics.height);
					// Touch events change the offsets and zoom on another thread; each pass and each
					// event takes this object's lock, so neither loses the other's update.
					synchronized(PanZoomController.this){
						if(inertiaEnabled){
							// ease offsets and zoom toward the nearest snap position
							float snap = friction*zoom;
							float scaleSnap = scaleStep;
							// If the bands around +boundX and -boundX cannot overlap, the code
							// tries both in turn. Otherwise the sign of the offset picks one band.
							// An offset of exactly 0 never snaps to an edge.
							if(boundX>snapX){
								if(boundX-snapX < offsetX && offsetX < boundX + snapX && offsetX != 0){
									// Each step is capped at the bound, so the offset settles
									// there instead of overshooting.
									if(offsetX < boundX){offsetX += passedTime*xStep;
										if(offsetX > boundX)offsetX = boundX;}
									else if(offsetX > boundX){offsetX -= passedTime*xStep;
										if(offsetX < boundX)offsetX = boundX;}}
								else if(-boundX+snapX > offsetX && offsetX > -boundX-snapX && offsetX != 0){
									if(offsetX < -boundX){offsetX += passedTime*xStep;
										if(offsetX > -boundX)offsetX = -boundX;}
									else if(offsetX > -boundX){offsetX -= passedTime*xStep;
										if(offsetX < -boundX)offsetX = -boundX;}}}
							else{
								if(offsetX <= 0){
									if(-boundX+snapX > offsetX && offsetX > -boundX-snapX && offsetX != 0){
										if(offsetX < -boundX){offsetX += passedTime*xStep;
											if(offsetX > -boundX)offsetX = -boundX;}
										else if(offsetX > -boundX){offsetX -= passedTime*xStep;
											if(offsetX < -boundX)offsetX = -boundX;}}}
								else if(boundX-snapX < offsetX && offsetX < boundX + snapX && offsetX != 0){
									if(offsetX < boundX){offsetX += passedTime*xStep;
										if(offsetX > boundX)offsetX = boundX;}
									else if(offsetX > boundX){offsetX -= passedTime*xStep;
										if(offsetX < boundX)offsetX = boundX;}}
							}
							// Same edge snapping as for x, using boundY, snapY and yStep.
							if(boundY>snapY){
								if(boundY-snapY < offsetY && offsetY < boundY + snapY && offsetY != 0){
									if(offsetY < boundY){offsetY += passedTime*yStep;
										if(offsetY > boundY)offsetY = boundY;}
									else if(offsetY > boundY){offsetY -= passedTime*yStep;
										if(offsetY < boundY)offsetY = boundY;}}
								else if(-boundY+snapY > offsetY && offsetY > -boundY-snapY  && offsetY != 0){
									if(offsetY < -boundY){offsetY += passedTime*yStep;
										if(offsetY > -boundY)offsetY = -boundY;}
									else if(offsetY > -boundY){offsetY -= passedTime*yStep;
										if(offsetY < -boundY)offsetY= -boundY;}}}
							else{
								if(offsetY <= 0){
									if(-boundY+snapY > offsetY && offsetY > -boundY-snapY  && offsetY != 0){
										if(offsetY < -boundY){offsetY += passedTime*yStep;
											if(offsetY > -boundY)offsetY = -boundY;}
										else if(offsetY > -boundY){offsetY -= passedTime*yStep;
											if(offsetY < -boundY)offsetY= -boundY;}}}
								else if(boundY-snapY < offsetY && offsetY < boundY + snapY  && offsetY != 0){
									if(offsetY < boundY){offsetY += passedTime*yStep;
										if(offsetY > boundY)offsetY = boundY;}
									else if(offsetY > boundY){offsetY -= passedTime*yStep;
										if(offsetY < boundY)offsetY = boundY;}}}
							// If the two rest zooms are more than 2*snap apart, their bands cannot
							// overlap, so restX is tried first and then restY. Otherwise only the
							// larger one is used. Zoom eases toward a rest value only while the
							// offset on that axis lies within its snap band around 0.
							if(Math.abs(restX-restY)>2*snap){
								if(restX-snap < zoom && zoom < restX + snap && offsetX>-snapX && offsetX<snapX){
									if(zoom < restX){zoom += passedTime*scaleSnap;
										if(zoom > restX)zoom = restX;}
									else if(zoom > restX){zoom -= passedTime*scaleSnap;
										if(zoom < restX)zoom = restX;}}
								else if(restY-snap < zoom && zoom < restY + snap && offsetY > -snapY && offsetY <snapY){
									if(zoom < restY){zoom += passedTime*scaleSnap;
											if(zoom > restY)zoom = restY;}
									else if(zoom > restY){zoom -= passedTime*scaleSnap;
										if(zoom < restY)zoom = restY;}}
							}else{
							if(restX>restY){
							if(restX-snap < zoom && zoom < restX + snap && offsetX>-snapX && offsetX<snapX){
								if(zoom < restX){zoom += passedTime*scaleSnap;
									if(zoom > restX)zoom = restX;}
								else if(zoom > restX){zoom -= passedTime*scaleSnap;
									if(zoom < restX)zoom = restX;}}
							}
							else{
							if(restY-snap < zoom && zoom < restY + snap && offsetY > -snapY && offsetY < snapY){
								if(zoom < restY){zoom += passedTime*scaleSnap;
									if(zoom > restY)zoom = restY;}
								else if(zoom > restY){zoom -= passedTime*scaleSnap;
									if(zoom < restY)zoom = restY;}}
							}
						}
						// When zoom is at or below the rest value, an offset within half a snap
						// width of 0 is drawn back to 0.
						if(restX>=zoom){
							if(-snapX/2 < offsetX && offsetX < snapX/2){
								if(offsetX < 0){offsetX += passedTime*xStep;
									if(offsetX > 0)offsetX = 0;}
								else if(offsetX > 0){offsetX -= passedTime*xStep;
									if(offsetX < 0)offsetX = 0;}
							}
						}
						if(restY>=zoom){
							if(-snapY/2 < offsetY && offsetY < snapY/2){
								if(offsetY < 0){offsetY += passedTime*yStep;
									if(offsetY > 0)offsetY = 0;}
								else if(offsetY > 0){offsetY -= passedTime*yStep;
									if(offsetY < 0)offsetY = 0;}}
							}}
						// These clamps apply even with inertia off. Offsets stay within the
						// margins and zoom stays between 0.16 and 3.
						if(offsetX > maxX)offsetX = maxX;
						if(offsetX < -maxX)offsetX = -maxX;
						if(offsetY > maxY)offsetY = maxY;
						if(offsetY < -maxY)offsetY = -maxY;
						if(zoom > 3)zoom = 3;
						if(zoom < 0.16f)zoom = 0.16f;
						// The listener is called about every 5 ms, even when nothing changed. It
						// runs on the loop thread while the lock is held, so touch events wait for
						// it to return.
						listener.onTransform(offsetX, offsetY, zoom);
					}
					// The timestamp is taken before the sleep, so the next passedTime includes the
					// sleep.
					lastTimeMillis = System.currentTimeMillis();
					SystemClock.sleep(5);
				}
			}
		});
		thread.start();
	}
	public synchronized void onTouchEvent(MotionEvent evt){
		// getAction() is not masked, so secondary pointer down and up events fall to default, which
		// clears lastPointerCount. The next MOVE then only records a baseline, even when one finger
		// lifted and another landed in between.
		switch (evt.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Dividing by zoom means the same finger movement pans less at higher zoom.
			lastX=evt.getX()/(viewport.metrics.width)/viewport.metrics.zoom;lastY=evt.getY()/(viewport.metrics.height)/viewport.metrics.zoom;lastPointerCount=evt.getPointerCount();touching=true;
			return;
		case MotionEvent.ACTION_UP:
			touching=false;break;
		case MotionEvent.ACTION_MOVE:
			// A MOVE that no DOWN started is ignored.
			if(!touching)return;
			if(evt.getPointerCount()==1){
				// Example with width 1000, zoom 1 and rangeX 2: a move from x = 400 to x = 500
				// changes lastX from 0.4 to 0.5, so offsetX grows by 0.1 * 2 / 2 = 0.1. Y is
				// subtracted because screen y grows downward.
				if(lastPointerCount==1)offsetX+=(evt.getX()/viewport.metrics.width/viewport.metrics.zoom-lastX)*2/rangeX;
				lastX=evt.getX()/viewport.metrics.width/viewport.metrics.zoom;
				if(lastPointerCount==1)offsetY-=(evt.getY()/viewport.metrics.height/viewport.metrics.zoom-lastY)*2/rangeY;
				lastY=evt.getY()/viewport.metrics.height/viewport.metrics.zoom;
			} else if (evt.getPointerCount() == 2) {
				// Example: a pinch distance going from 100 to 150 turns zoom 1 into 1.5. The pinch
				// midpoint is not divided by zoom, unlike the single-finger position.
				if(lastPointerCount==2)zoom*=distance(evt.getX(0),evt.getY(0),evt.getX(1),evt.getY(1))/pinchDistance;
				pinchDistance=distance(evt.getX(0),evt.getY(0),evt.getX(1),evt.getY(1));
				if(lastPointerCount==2)offsetX+=((evt.getX(0)+evt.getX(1))/2/viewport.metrics.width-lastX)*2/rangeX;
				lastX=(evt.getX(0)+evt.getX(1))/2/viewport.metrics.width;
				if(lastPointerCount==2)offsetY-=((evt.getY(0)+evt.getY(1))/2/viewport.metrics.height-lastY)*2/rangeY;
				lastY=(evt.getY(0)+evt.getY(1))/2/viewport.metrics.height;
			}
			break;
		default:
			lastPointerCount=0;
			return;
		}
		// Storing the count lets the next MOVE tell whether its baseline was taken with the same
		// number of fingers.
		lastPointerCount = evt.getPointerCount();
		return;
	}
	/**
	 * Turning this off stops edge snapping, rest-zoom easing and recentring. The clamps and
	 * listener reports keep running.
	 */
	public void setInertiaEnabled(boolean b) {
		inertiaEnabled=b;
	}
}
