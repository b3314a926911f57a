/*
 * Plays a video as a live wallpaper in one of two ways, chosen once per engine by the "v3"
 * preference. By default, a GL view renders the video frames with scale, horizontal offset,
 * brightness and an optional zoom animation. When "v3" is set, the player draws straight onto the
 * wallpaper surface, which is sized with setFixedSize, and its window gravity is set through
 * reflection. Each startPlayback rereads the "yyc" preferences, releases any previous MediaPlayer
 * and builds a new one. Visibility and screen-state callbacks then pause, rewind, resume or
 * rebuild it, with errorFlag marking a player that must be rebuilt. In GL mode a long press
 * enables horizontal dragging, and the chosen offset is saved per video path.
 */
package app.wallpaper.core;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import yyc.xk.core.lockedView.videoWallpaperLockedView;

/**
 * Service whose engines are all VideoEngine instances; a new one is built on each onCreateEngine
 * request.
 */
public class Wallpaper extends ShaderWallpaperService {
	
	@Override
	public Engine onCreateEngine() {
		return new VideoEngine(this);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the whole process after the service is torn down, so any Timer thread left by an
		// engine stops with it.
		System.exit(0);
	}

	
	/**
	 * The engine registers itself as its holder's callback in onCreate, so the surfaceCreated,
	 * surfaceChanged and surfaceDestroyed methods below are invoked for its surface.
	 */
	public class VideoEngine extends ShaderEngine implements SurfaceHolder.Callback {
		/**
		 * Set to 1 before each build and back to 0 only once the player has started, and set to 1
		 * again by the player's error listener; onVisibilityChanged rebuilds or releases the
		 * player while it is 1.
		 */
		int errorFlag = 0;
			
		MediaPlayer mediaPlayer;
		SurfaceHolder surfaceHolder;
		WallpaperService service;
		
		/**
		 * Read only in onCreate, so the rendering path stays fixed for the engine's lifetime.
		 */
		boolean directSurface = false;
		/**
		 * Placeholders until real values arrive: video size from the prepared player, surface size
		 * from surfaceChanged (GL) or the display's real metrics (direct).
		 */
		int videoWidth = 1080, videoHeight = 1920, surfaceHeight = 1080, surfaceWidth = 1920;
		/**
		 * Stays true until the first startPlayback finishes, and onVisibilityChanged ignores every
		 * call until then.
		 */
		boolean needsSetup = true;
		
		WallpaperGLView glView;
		String videoPath;
		String videoUri;
		int volume = 0;
		boolean rewindOnEnd = false;
		int displayMode = 0;
		float brightness = 1.0f;
		boolean animationEnabled = false;
		/**
		 * timerScheduled is true while the 50 ms delayed-pause task from onVisibilityChanged has
		 * not yet run or been cancelled.
		 */
		boolean isMeizu = false, timerScheduled = false;
		Timer timer;
		TimerTask timerTask;
		ConfigReceiver configReceiver;
		boolean draggable = true;
		boolean loopPlayback = true;
		
		float dragStartX;
		/**
		 * Largest absolute drag offset allowed, recomputed when a drag begins and on every GL
		 * surface change.
		 */
		float maxOffset = 0f;
		/**
		 * Key under which the drag offset for the current video is saved and looked up.
		 */
		String currentVideoPath = "";
		
		public VideoEngine(WallpaperService service) {
			this.service = service;
		}
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				List<String> permissionList = new ArrayList<String>();
				if(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
					permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
				}
				if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
					permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
				// If either storage permission is missing, the current wallpaper is cleared
				// through WallpaperManager, but setup of this engine carries on.
				if(permissionList.size() != 0) {
					WallpaperManager manager = WallpaperManager.getInstance(service);
				    try {
						manager.clear();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			
			
			
			// MODE_MULTI_PROCESS makes the preferences reload values that another process may have
			// written.
			SharedPreferences prefs = service.getSharedPreferences("yyc", MODE_PRIVATE | MODE_MULTI_PROCESS);
			directSurface = prefs.getBoolean("v3", false);
			
			// Touch is only needed for dragging, which exists only on the GL path.
			if (!directSurface) {
				setTouchEventsEnabled(true);
			}else {
				setTouchEventsEnabled(false);
			}
			
			// 魅族
			if ("meizu".equalsIgnoreCase(Build.MANUFACTURER)) {
				isMeizu = true;
			}
			
			// 由渲染器负责绘制画面
			if (!directSurface) {
				// The GL view's restart callback replays from the start, with the zoom animation
				// when it is enabled.
				glView = new WallpaperGLView(service, new OffsetCallback() {
					
					@Override
					public void onRestart() {
						startPlayback(0);
					}
				});
			} else {
				// 获取屏幕的宽高
				DisplayMetrics displayMetrics = new DisplayMetrics();
				WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				// Real metrics include the system bars, so the direct surface is sized against the
				// full display.
				windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
				surfaceWidth = displayMetrics.widthPixels;
				surfaceHeight = displayMetrics.heightPixels;
				//注册配置改变广播接收器
				configReceiver = new ConfigReceiver();
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
				// Registered on the service context and unregistered in onDestroy.
				registerReceiver(configReceiver, intentFilter);
			}
			
			surfaceHolder.addCallback(this);
			
			new ScreenStateMonitor(service).start(new ScreenStateMonitor.ScreenStateListener() {
				
				@Override
				public void onUserPresent() {
				}
				
				@Override
				public void onScreenOn() {
					// Resumes only a paused player that already exists and only while the
					// wallpaper is shown; building one is left to onVisibilityChanged.
					if (isVisible() && mediaPlayer != null && !mediaPlayer.isPlaying()) {
						mediaPlayer.start();
					}
				}
				
				@Override
				public void onScreenOff() {
					boolean isLocked = getSharedPreferences("yyc", MODE_MULTI_PROCESS)
							.getBoolean("isLocked", false);
					if (isLocked) {
						// Started from a service context, so FLAG_ACTIVITY_NEW_TASK is needed to
						// launch the activity.
						Intent intent = new Intent(service, videoWallpaperLockedView.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						service.startActivity(intent);
					}
					
					
					// Pauses on screen off, rewinding to the start when the rewind preference is
					// set.
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
						if (rewindOnEnd) {
							mediaPlayer.seekTo(0);
						}
					}
				}
			});
		}
		
		/**
		 * 引擎销毁时释放播放器
		 */
		@Override
		public void onDestroy() {
			super.onDestroy();
			// Receiver is unregistered and the timer cancelled before the player is released.
			if (configReceiver != null) unregisterReceiver(configReceiver);
			if (timer != null) timer.cancel();
			releasePlayer();
		}
		
		/**
		 * 监听滑动offset，调整壁纸的对齐方式。
		 */
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
			
			// Only the direct path reacts; `centered` remembers the last branch taken, so repeated
			// calls with the same kind of step return early, and only display mode 0 changes
			// gravity.
			if (directSurface) {
				if(xOffsetStep>0) {
					if(centered) {
						return;
					}
					centered = true;
					if (displayMode == 0) {
						try {
							// getLayoutField returns a reflected field whose value on this engine
							// is the window's layout params; they are changed in place and then
							// reapplied through applyLayout.
							WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutField().get(this);
							layoutParams.gravity = Gravity.TOP | Gravity.START;
							applyLayout(displayMode);
						} catch (NoSuchFieldException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					}
				}else{
					if(!centered) {
						return;
					}
					centered = false;
					if (displayMode == 0) {
						try {
							WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutField().get(this);
							layoutParams.gravity = Gravity.CENTER;
							applyLayout(displayMode);
						}catch (NoSuchFieldException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		/**
		 * Horizontal offset passed to the renderer, clamped to plus or minus maxOffset.
		 */
		float dragOffset = 0;
		boolean centered = true;
		
		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			if (!directSurface && draggable) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// The five-second long-press test runs only on ACTION_MOVE, so drag mode
						// turns on at the first move made more than 5000 ms after touch-down while
						// the finger is still down.
						touchDown = true;
						longPressPending = true;
						dragging = false;
						touchDownTime = System.currentTimeMillis();
						break;
					case MotionEvent.ACTION_MOVE:
						if (touchDown && (System.currentTimeMillis() - touchDownTime > 5000) && longPressPending) {
							longPressPending = false;
							if (displayMode == 0) {
								// Width of the cropped video when scaled to the surface height;
								// e.g. a 1920x1080 video on a 1080x2400 surface gives dstW 4266
								// and maxOffset 1 - 1080/4266 = 0.7468, while 1080x1920 gives 1350
								// and 0.2.
								int dstW = surfaceHeight * videoWidth / videoHeight; // 视频在裁切后模式的宽度
								maxOffset = 1.0f - surfaceWidth * 1.0f / dstW;
								// A maxOffset of zero or below means the cropped video is no wider
								// than the surface, so there is nothing to drag.
								if (maxOffset > 0f) {
									// 可以滑动
									dragStartX = event.getX();
									dragging = true;
									glView.renderer.beginDrag();
									((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(100);
									dragOffset = 0f;
									glView.renderer.setOffset(dragOffset, 0f);
								} else {
									// 无法滑动
									Toast.makeText(service, getString(R.string.wallpaper_cannot_be_dragged), Toast.LENGTH_SHORT).show();
									((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(new long[] { 100, 100, 100, 100 }, -1);
								}
							} else {
								Toast.makeText(service, getString(R.string.only_the_wallpaper), Toast.LENGTH_SHORT).show();
								((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(new long[] { 100, 100, 100, 100 }, -1);
							}
						}
						if (dragging) {
							// A finger move across the full surface width adds 2.0; e.g. 108 px on
							// a 1080 px surface adds 0.2. Resetting dragStartX makes each move add
							// only its own increment.
							float delta = (event.getX() - dragStartX) * 2f / surfaceWidth;
							dragOffset += delta;
							dragStartX = event.getX();
							if (dragOffset > maxOffset) dragOffset = maxOffset;
							if (dragOffset < -maxOffset) dragOffset = -maxOffset;
							glView.renderer.setOffset(dragOffset, 0f);
						}
						break;
					case MotionEvent.ACTION_UP:
						touchDown = false;
						longPressPending = false;
						if (dragging) {
							// Save offset for the current video
							service.getSharedPreferences("壁纸偏移", MODE_PRIVATE).edit().putFloat(currentVideoPath, dragOffset).apply();
							glView.renderer.resetOffset();
							dragging = false;
						}
						break;
				}
			}
		}
		
		boolean touchDown = false;
		boolean longPressPending = false;
		boolean dragging = false;
		long touchDownTime = 0;
		
		
		boolean pendingFlag = false;
		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if (!needsSetup) {
				PowerManager pm = ((PowerManager) service.getSystemService(POWER_SERVICE));
				// isScreenOn is replaced by isInteractive on API 20 and later.
				boolean screenOn = pm.isScreenOn();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
					screenOn = pm.isInteractive();
				}
				
				if (visible && screenOn) {
					// If the engine becomes visible again within the 50 ms before the delayed
					// pause runs, that pause is cancelled and nothing else happens, so playback
					// continues without restarting the zoom.
					if (!directSurface && animationEnabled && isMeizu == true && timerScheduled) {
						if (timer != null) {
							timer.cancel();
							timer = null;
						}
						if (timerTask != null) {
							timerTask.cancel();
							timerTask = null;
						}
						timerScheduled = false;
						return;
					}
					
					SharedPreferences yyc = service.getSharedPreferences("yyc", MODE_PRIVATE | MODE_MULTI_PROCESS);
					// A set "ischange" flag means the settings changed; it is cleared and the
					// player rebuilt with the new values.
					if (yyc.getBoolean("ischange", false)) {
						yyc.edit().putBoolean("ischange", false).commit();
						startPlayback(0);
						Toast.makeText(service, getString(R.string.updata_ok), Toast.LENGTH_SHORT).show();
					} else {
						if (errorFlag == 1) {
							startPlayback(0);
						} else {
							if (!directSurface && animationEnabled) {
								glView.renderer.startZoomAnimation();
							}
							if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
								// A player stopped at its end, as when looping is off, is moved
								// back to the start before resuming.
								if (mediaPlayer.getCurrentPosition() == mediaPlayer.getDuration()) {
									mediaPlayer.seekTo(0);
								}
								mediaPlayer.start();
							}
						}
					}
				} else {
					if (errorFlag == 1) {
						// While hidden, a failed player is released rather than kept; the next
						// showing builds a new one because errorFlag stays 1.
						releasePlayer();
					} else {
						if (!directSurface && animationEnabled) {
							if (isMeizu) {
								if (timer != null) {
									timer.cancel();
									timer = null;
								}
								if (timerTask != null) {
									timerTask.cancel();
									timerTask = null;
								}
								
								// With the animation enabled on a device where the manufacturer
								// flag is set, the pause is delayed 50 ms and runs on the Timer's
								// own thread.
								timerTask = new TimerTask() {
									@Override
									public void run() {
										timerScheduled = false;
										if (mediaPlayer != null && mediaPlayer.isPlaying()) {
											long now = System.currentTimeMillis();
											// For the fixed uri value, at most one rebuild per
											// 1000 ms: startPlayback(1) picks a new random file
											// and resets the zoom, then the player is paused at
											// the start so the next showing plays that file.
											if (videoUri.equals("yycsjsjsjsj") && now - lastLoopTime >= 1000) {
												lastLoopTime = now;
												startPlayback(1);
												mediaPlayer.pause();
												mediaPlayer.seekTo(0);
											} else {
												mediaPlayer.pause();
												if (rewindOnEnd) {
													mediaPlayer.seekTo(0);
												}
												glView.renderer.resetZoom();
											}
										}
									}
								};
								timer = new Timer();
								timer.schedule(timerTask, 50L);
								timerScheduled = true;
								return;
							}
							
							// Same handling as the delayed task, applied at once.
							if (mediaPlayer != null && mediaPlayer.isPlaying()) {
								long now = System.currentTimeMillis();
								if (videoUri.equals("yycsjsjsjsj") && now - lastLoopTime >= 1000) {
								lastLoopTime = now;
								startPlayback(1);
									mediaPlayer.pause();
									mediaPlayer.seekTo(0);
								} else {
									mediaPlayer.pause();
									if (rewindOnEnd) {
										mediaPlayer.seekTo(0);
									}
									glView.renderer.resetZoom();
								}
							}
						} else {
							if (mediaPlayer != null && mediaPlayer.isPlaying()) {
								long now = System.currentTimeMillis();
								// Without the animation, the rebuild uses startPlayback(0); in
								// this branch no zoom is applied either way.
								if (videoUri.equals("yycsjsjsjsj") && now - lastLoopTime >= 1000) {
									lastLoopTime = now;
									startPlayback(0);
									mediaPlayer.pause();
									mediaPlayer.seekTo(0);
								} else {
									mediaPlayer.pause();
									if (rewindOnEnd) {
										mediaPlayer.seekTo(0);
									} else {
										return;
									}
								}
							} else {
								return;
							}
						}
					}
				}
			}
		}
		/**
		 * Sets the renderer scale only when all four sizes are nonzero and a GL view exists: mode
		 * 2 stretches, mode 0 covers by scaling the overflowing axis above 1, and mode 1 fits by
		 * scaling the short axis below 1.
		 */
		public void applyScale() {
			if (videoWidth == 0 || videoHeight == 0 || surfaceWidth == 0 || surfaceHeight == 0 || glView == null) {
				return;
			}
			if (displayMode == 2) {
				glView.renderer.setScale(1f, 1f);
				return;
			}

			if (displayMode == 0) {
				if ((float) videoHeight / videoWidth < (float) surfaceHeight / surfaceWidth) {
					// The products and division are integer, so the pixel size is truncated first;
					// e.g. a 1920x1080 video on 1080x2400 gives 4266/1080 = 3.95.
					glView.renderer.setScale((float) (videoWidth * surfaceHeight / videoHeight) / surfaceWidth, 1f);
				} else {
					glView.renderer.setScale(1f, (float) (videoHeight * surfaceWidth / videoWidth) / surfaceHeight);
				}
			} else if (displayMode == 1) {
				if ((float) videoHeight / videoWidth < (float) surfaceHeight / surfaceWidth) {
					// Fit case; e.g. a 1920x1080 video on 1080x2400 gives a y scale of 607/2400 =
					// 0.253.
					glView.renderer.setScale(1f, (float) (videoHeight * surfaceWidth / videoWidth) / surfaceHeight);
				} else {
					glView.renderer.setScale((float) (videoWidth * surfaceHeight / videoHeight) / surfaceWidth, 1f);
				}
			}
		}

		/**
		 * Direct-path sizing: gravity follows the displayMode field and `centered`, while the
		 * surface size follows the mode argument.
		 */
		public void applyLayout(int mode) {
			if (surfaceWidth == 0 || surfaceHeight == 0 || videoWidth == 0) {
				return;
			}
			
			try {
				WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutField().get(this);
				if (displayMode == 0 && centered) {
					layoutParams.gravity = Gravity.TOP | Gravity.START;
				}else{
					layoutParams.gravity = Gravity.CENTER;
				}
				// getFixedSizeMethod is a reflected method invoked on this engine with true before
				// the holder's size is changed.
				getFixedSizeMethod().invoke(this, true);
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
			
			try {
				// 清理旧缩放
				surfaceHolder.setSizeFromLayout();
				
				if (mode == 2) {
					surfaceHolder.setFixedSize(surfaceWidth, surfaceHeight);
				} else if (mode == 0) {
					if ((float) videoHeight / videoWidth < (float) surfaceHeight / surfaceWidth) {
						// Cover: e.g. a 1920x1080 video on 1080x2400 gets a 4266x2400 surface,
						// wider than the screen.
						surfaceHolder.setFixedSize(videoWidth * surfaceHeight / videoHeight, surfaceHeight);
					} else {
						surfaceHolder.setFixedSize(surfaceWidth, videoHeight * surfaceWidth / videoWidth);
					}
				} else if (mode == 1) {
					if ((float) videoHeight / videoWidth < (float) surfaceHeight / surfaceWidth) {
						// Fit: e.g. the same video gets a 1080x607 surface.
						surfaceHolder.setFixedSize(surfaceWidth, videoHeight * surfaceWidth / videoWidth);
					} else {
						surfaceHolder.setFixedSize(videoWidth * surfaceHeight / videoHeight, surfaceHeight);
					}
				}
			} catch (Exception e) {
				Toast.makeText(service, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
		
		
		
		/**
		 * 释放播放器的方法
		 */
		public void releasePlayer() {
			// Detaches the surface, resets and releases the player, then nulls the field so later
			// null checks treat the player as gone.
			if(mediaPlayer != null) {
				if(mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.setSurface(null);
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}

		long lastLoopTime = 0;

		/**
		 * 自定义的一个开始播放视频的方法
		 */
		public void startPlayback(int start) {
			releasePlayer();
			mediaPlayer = new MediaPlayer();
			
			if (!directSurface) {
				// 通过渲染器拿到的宿主SurfaceTexture对象，创建一个Surface对象
				Surface surface = new Surface(glView.renderer.surfaceTexture);
				// 将Surface与MediaPlayer绑定
				mediaPlayer.setSurface(surface);
				surface.release();
			} else {
				mediaPlayer.setSurface(surfaceHolder.getSurface());
			}
			// Stays set unless the player is prepared and started below, so the next showing
			// builds a new one instead of starting an unprepared player.
			errorFlag = 1;
			try {
				// Every setting is reread on each call, and "ischange" is cleared because the new
				// values are applied now.
				SharedPreferences yyc = service.getSharedPreferences("yyc", MODE_PRIVATE | MODE_MULTI_PROCESS);
				yyc.edit().putBoolean("ischange", false).commit();
				videoUri = yyc.getString("uri", "null");
				volume = yyc.getInt("音量", 0);
				rewindOnEnd = yyc.getBoolean("cx", false);
				animationEnabled = yyc.getBoolean("开启动画", false);
				draggable = yyc.getBoolean("可拖动", true);
				brightness = yyc.getFloat("亮度", 1.0f);
				videoPath = yyc.getString("videoPath", Environment.getExternalStorageDirectory() + "/星空视频壁纸/");
				displayMode = yyc.getInt("dmode", 0);
				loopPlayback = yyc.getBoolean("循环播放", true);

				if (loopPlayback) {
					// When looping, the player returns to the start at completion but restarts
					// only while the screen is on and the wallpaper visible; otherwise it waits at
					// 0 for onVisibilityChanged.
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer player) {
							PowerManager pm = ((PowerManager) service.getSystemService(POWER_SERVICE));
							boolean screenOn = pm.isScreenOn();
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
								screenOn = pm.isInteractive();
							}
								mediaPlayer.seekTo(0);
							if (screenOn && isVisible()) {
								mediaPlayer.start();
							}
						}
					});
				}
				// "null" is the default when no uri is stored; the toast is shown and the code
				// still goes on to setDataSource with that value.
				if (videoUri.equals("null")) {
					Toast.makeText(service, getString(R.string.no_video), Toast.LENGTH_SHORT).show();
				}
				
				// The fixed uri value selects a random entry of the cache folder and plays the
				// file with the same name minus ".xki" from videoPath, e.g. cache/a.mp4.xki plays
				// videoPath + "a.mp4".
				if (videoUri.equals("yycsjsjsjsj")) {
					File[] files = new File(videoPath + "cache/").listFiles();
					// null when the folder is missing or cannot be read, which fails like the video.
					if (files == null) throw new IOException(videoPath + "cache/");
					String fileName = files[new Random().nextInt(files.length)].getName().replace(".xki", "");
					mediaPlayer.setDataSource(videoPath + fileName);
					currentVideoPath = videoPath + fileName;
				} else {
					mediaPlayer.setDataSource(videoUri);
					// Used only as the key for saved drag offsets.
					currentVideoPath = videoPath + videoUri;
				}
				
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// A volume of 0 routes audio to the system stream; the 0 to 100 setting maps to
				// 0.0 to 1.0, e.g. 50 gives 0.5.
				if (volume == 0) {
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
				}
				mediaPlayer.setVolume(volume / 100.0f, volume / 100.0f);
				// prepare is synchronous, so the video size read next is the real one.
				mediaPlayer.prepare();
				videoHeight = mediaPlayer.getVideoHeight();
				videoWidth = mediaPlayer.getVideoWidth();
				
				// 缩放
				if (!directSurface) {
					applyScale();
					glView.renderer.setBrightness(brightness);
					// 应用滑动偏移（支持每视频保存偏移）
					if (displayMode == 0) {
						// Only the cropping mode restores a saved per-video offset; the other
						// modes always use 0.
						dragOffset = service.getSharedPreferences("壁纸偏移", MODE_PRIVATE).getFloat(currentVideoPath, 0f);
					} else {
						dragOffset = 0f;
					}
					glView.renderer.setOffset(dragOffset, 0f);
				} else {
					applyLayout(this.displayMode);
				}
				
				if (!directSurface && animationEnabled) {
					glView.renderer.setZoomAnimation(
							yyc.getInt("缩放时长", 1000),
							yyc.getInt("初始缩放", 125),
							yyc.getInt("缩放X1", 24),
							yyc.getInt("缩放Y1", 18),
							yyc.getInt("缩放X2", 30),
							yyc.getInt("缩放Y2", 100)
					);
					if (start == 0) {
						glView.renderer.startZoomAnimation();
					} else {
						glView.renderer.resetZoom();
					}
				} else {
					// Without the animation, rendering is started directly.
					if (!directSurface) {
						// 开始渲染
						glView.renderer.startRendering();
					}
				}

				mediaPlayer.start();
				// Reached only if every step above succeeded; any caught exception leaves
				// errorFlag at 1 and the player unstarted.
				errorFlag = 0;
			} catch (IllegalArgumentException e) {
			} catch (IOException e) {
			} catch (IllegalStateException e) {
			}
			// The listener is attached whether or not the preparation above threw.

			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			    @Override
			    public boolean onError(MediaPlayer player, int what, int extra) {
			    	// Returning false lets the player go on to call its completion listener, if
			    	// one is set.
			    	errorFlag = 1;
			    	return false;
			    	}
				});
			// Cleared even after a failed build, so visibility changes are handled from now on.
			needsSetup = false;
		}
		@Override
		public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
			// The GL path takes its surface size from here; the direct path ignores these values
			// and uses display metrics.
			if (!directSurface) {
				this.surfaceWidth = width;
				this.surfaceHeight = height;
				applyScale();
				// 重新计算最大偏移并处理尺寸变化后的当前偏移
				if (draggable && displayMode == 0) {
					// reset dragging state and long-press to avoid carrying state across surface changes
					dragging = false;
					longPressPending = false;
					// After a rotation the range can shrink; e.g. a 1920x1080 video on a 2400x1080
					// surface gives dstW 1920 and maxOffset -0.25, so any offset is replaced by 0.
					int dstW = surfaceHeight * videoWidth / videoHeight;
					maxOffset = 1.0f - surfaceWidth * 1.0f / dstW;
					float newOffset = dragOffset;
					if (newOffset > maxOffset || newOffset < -maxOffset) {
						// offset out of range: show the wallpaper without offset
						newOffset = 0f;
					}
					glView.renderer.resetOffset();
					glView.renderer.setOffset(newOffset, 0f);
				}
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder surfaceHolder) {
			// The direct path needs the holder's surface, so playback starts here. The GL path
			// starts through the GL view's onRestart callback instead.
			if (directSurface) {
				// The holder is stored only on the direct path, the one path that passes it to the
				// player and applyLayout.
				this.surfaceHolder = surfaceHolder;
				startPlayback(0);
			}else{
				// On the GL path the surface simply follows the window size.
				surfaceHolder.setSizeFromLayout();
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Nulls the player; on the direct path surfaceCreated builds a new one when a surface
			// returns.
			releasePlayer();
		}
		
		/**
		 * 监听配置变更
		 */
		class ConfigReceiver extends BroadcastReceiver{
			@Override
			public void onReceive(Context context, Intent intent) {
				DisplayMetrics displayMetrics = new DisplayMetrics();
				WindowManager windowManager= (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				// Real display metrics are compared with the stored size, and the layout is
				// reapplied only when either dimension differs.
				windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
				// Either dimension may change: both in a rotation from 1080x2400 to 2400x1080.
				if(surfaceHeight!=displayMetrics.heightPixels||surfaceWidth!=displayMetrics.widthPixels){
					//更新屏幕高度和宽度
					surfaceHeight = displayMetrics.heightPixels;
					surfaceWidth = displayMetrics.widthPixels;
					//进行布局
					applyLayout(displayMode);
				}
			}
		}
	}
}
