/*
 * Drives a running wallpaper service from a full-screen control panel. It talks to the service
 * only through broadcasts with action "xk.core.news", each tagged by a "类型" extra. onCreate wires
 * every button to send a request, and registers a receiver only when the service is running; the
 * receiver applies the replies by swapping panels, icons and text. Three flags (volumeAdjusting,
 * brightnessAdjusting, positionAdjusting) record which overlay is open. onBackPressed, taps on a
 * panel's backdrop and onPause close that overlay by sending its end message and showing the main
 * panel, bottom controls and wallpaper name again. onResume and onPause report visibility, and
 * showTemporaryText shows short messages that a Timer hides.
 */
package app.workshop.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

import ui.PlayListDialog;
import yyc.xk.core.LineView;
import yyc.xk.core.ui.VerticalSeekBar;
import yyc.xk.core.ui.bqViewGroup;

/**
 * Brightness and volume taps only send a request; their panels open when the matching "…收到" reply
 * arrives with the current values. Position adjustment instead sets its flag on the tap itself.
 */
public class ControlCenterActivity extends Activity
{
	/**
	 * Closes at most one overlay per press, checked in the order volume, brightness, position, and
	 * returns early. The activity finishes only when no overlay is open.
	 */
	@Override
	public void onBackPressed()
	{
		// 音量调整中
		if (volumeAdjusting)
		{
			// The end message is sent before the flag is cleared so the service learns the overlay
			// closed. Every exit path repeats the same visibility changes, so a panel added here
			// must be restored in the backdrop handlers and in onPause as well.
			Intent intent = new Intent();
			intent.setAction("xk.core.news");
			intent.putExtra("类型", "音量调节结束");
			sendBroadcast(intent);
			volumeAdjusting = false;
			volumePanel.setVisibility(View.GONE);
			mainPanel.setVisibility(View.VISIBLE);
			bottomControls.setVisibility(View.VISIBLE);
			wallpaperNameText.setVisibility(View.VISIBLE);
			return;
		}

		// 亮度调整中
		if (brightnessAdjusting)
		{
			Intent intent = new Intent();
			intent.setAction("xk.core.news");
			intent.putExtra("类型", "亮度调节结束");
			// The end-of-brightness message also carries the separateBrightness field as "亮度单独调节".
			intent.putExtra("亮度单独调节", separateBrightness);
			sendBroadcast(intent);
			brightnessAdjusting = false;
			brightnessPanel.setVisibility(View.GONE);
			mainPanel.setVisibility(View.VISIBLE);
			bottomControls.setVisibility(View.VISIBLE);
			wallpaperNameText.setVisibility(View.VISIBLE);
			return;
		}

		// 位置调整中
		if (positionAdjusting)
		{
			// Unlike the volume and brightness exits, this one hides the position line, the reset
			// button and the position panel locally. It does not wait for the "结束位置调整收到" reply.
			Intent intent = new Intent();
			intent.setAction("xk.core.news");
			intent.putExtra("类型", "结束位置调整");
			sendBroadcast(intent);
			positionAdjusting = false;
			positionLine.setVisibility(View.GONE);
			resetPositionButton.setVisibility(View.GONE);
			mainPanel.setVisibility(View.VISIBLE);
			positionPanel.setVisibility(View.GONE);
			wallpaperNameText.setVisibility(View.VISIBLE);
			bottomControls.setVisibility(View.VISIBLE);
			return;
		}

		this.finish();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// 延伸到刘海区域并取消半透明状态栏和导航栏
		Window window = getWindow(); 
		// layoutInDisplayCutoutMode exists only from API 28, so older devices skip it. SHORT_EDGES
		// lets the content draw into a cutout along the short edges.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			WindowManager.LayoutParams p = window.getAttributes();
			p.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			window.setAttributes(p);
		}
		// The translucent flags are cleared because, while set, the system ignores the bar colours
		// set just below.
		window.clearFlags(
			WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
			WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

		// 全屏模式
		View decorView = getWindow().getDecorView();
		// These flags lay content out under the status and navigation bars without hiding the
		// bars. The transparent bar colours then show the content through them.
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
										| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
										| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for setStatusBarColor and
		// setNavigationBarColor to take effect.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(0x00000000);
		window.setNavigationBarColor(0x00000000);
		// The layout must be set before the findViewById calls below, or they would all return
		// null.
		setContentView(R.layout.controlcenter);
		// One picker instance is created here and reused for every "播放列表返回" reply.
		playlistPicker = new PlayListDialog();
		debugText = (TextView)findViewById(R.id.TextView_debug);
		wallpaperNameText = (TextView)findViewById(R.id.wallpaperName);
		startPositionButton = (ImageView)findViewById(R.id.StartPosition);
		resetPositionButton = (ImageView)findViewById(R.id.ResetPosition);
		endPositionButton = (ImageView)findViewById(R.id.EndPosition);
		magneticAssistIcon = (ImageView)findViewById(R.id.magneticAssistIcon);
		backgroundColorButton = (ImageView)findViewById(R.id.backgroundColor);
		positionLine = (LineView)findViewById(R.id.positionLine);
		mainPanel = (LinearLayout)findViewById(R.id.mainPanel);
		positionPanel = (LinearLayout)findViewById(R.id.positionPanel);
		toastText = (TextView)findViewById(R.id.toastText);
		playlistButton = (LinearLayout)findViewById(R.id.Playlist);
		prevWallpaperButton = (LinearLayout)findViewById(R.id.prevWallpaper);
		nextWallpaperButton = (LinearLayout)findViewById(R.id.nextWallpaper);
		playModeIcon = (ImageView)findViewById(R.id.playModeIcon);
		playModeButton = (LinearLayout)findViewById(R.id.playMode);
		playPauseIcon = (ImageView)findViewById(R.id.playPauseIcon);
		playPauseButton = (LinearLayout)findViewById(R.id.playPause);
		bottomControls = (LinearLayout)findViewById(R.id.bottomControls);
		volumeButton = (ImageView)findViewById(R.id.volume);
		brightnessIcon = (ImageView)findViewById(R.id.brightnessIcon);
		volumePanel = (RelativeLayout)findViewById(R.id.volumePanel);
		volumeSeekBar = (VerticalSeekBar)findViewById(R.id.Volume);
		volumeText = (TextView)findViewById(R.id.VolumeText);
		brightnessPanel = (RelativeLayout)findViewById(R.id.brightnessPanel);
		singleBrightnessSeekBar = (VerticalSeekBar)findViewById(R.id.singleBrightness);
		overallBrightnessSeekBar = (VerticalSeekBar)findViewById(R.id.overallBrightness);
		combinedBrightnessText = (TextView)findViewById(R.id.combinedBrightness);
		overallBrightnessText = (TextView)findViewById(R.id.overallBrightnessText);
		singleBrightnessText = (TextView)findViewById(R.id.singleBrightnessText);
		lightEngineIcon = (ImageView)findViewById(R.id.lightEngineIcon);

		// 轻量引擎图标点击事件
		lightEngineIcon.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					// Explains a hint icon that appears only when the service sends "显示轻量引擎提示".
					// The text is shown through showTemporaryText and disappears after 2.4 s.
					showTemporaryText("使用轻量引擎时，亮度和显示布局调节不可用");
				}
			});

		// 单独亮度调节事件
		singleBrightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Progress is offset by 10, so the value never drops below 10 %. The combined
					// figure uses integer division: single 50 and overall 80 give 50*80/100 = 40
					// %. Both values go out on every change so the service always receives a
					// consistent pair.
					singleBrightness = progress + 10;
					combinedBrightnessText.setText(singleBrightness * overallBrightness / 100 + "%");
					singleBrightnessText.setText(singleBrightness + "%");

					Intent intent = new Intent();
					intent.setAction("xk.core.news");
					intent.putExtra("类型", "亮度调节");
					intent.putExtra("亮度", overallBrightness);
					intent.putExtra("单独亮度", singleBrightness);
					sendBroadcast(intent);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

		// 整体亮度调节事件
		overallBrightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Same offset and combined formula as the single-brightness handler. Progress
					// 70 gives overall 80, and with single 50 the combined text reads 40 %.
					overallBrightness = progress + 10;
					combinedBrightnessText.setText(singleBrightness * overallBrightness / 100 + "%");
					overallBrightnessText.setText(overallBrightness + "%");

					Intent intent = new Intent();
					intent.setAction("xk.core.news");
					intent.putExtra("类型", "亮度调节");
					intent.putExtra("亮度", overallBrightness);
					intent.putExtra("单独亮度", singleBrightness);
					sendBroadcast(intent);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

		// 音量调节事件
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Volume progress is sent as-is with no offset, unlike the brightness bars, so
					// 0 is a valid value.
					volumeText.setText(progress + "%");
					Intent intent = new Intent();
					intent.setAction("xk.core.news");
					intent.putExtra("类型", "音量调节");
					intent.putExtra("音量", progress);
					sendBroadcast(intent);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

		// 亮度面板点击事件
		brightnessPanel.setOnClickListener(new View.OnClickListener(){
				// Tapping the backdrop of the brightness panel closes it the same way the back key
				// does.
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent();
					intent.setAction("xk.core.news");
					intent.putExtra("类型", "亮度调节结束");
					intent.putExtra("亮度单独调节", separateBrightness);
					sendBroadcast(intent);
					brightnessAdjusting = false;
					brightnessPanel.setVisibility(View.GONE);
					mainPanel.setVisibility(View.VISIBLE);
					bottomControls.setVisibility(View.VISIBLE);
					wallpaperNameText.setVisibility(View.VISIBLE);
				}
			});

		// 亮度调节点击事件
		brightnessIcon.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					// Only asks the service to start. The panel opens, filled with the service's
					// current values, when "亮度调节开始收到" arrives.
					Intent intent = new Intent();
					intent.setAction("xk.core.news");
					intent.putExtra("类型", "亮度调节开始");
					sendBroadcast(intent);
				}
			});

		// 音量面板点击事件
		volumePanel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					// Tapping the backdrop of the volume panel closes it exactly as onBackPressed
					// does.
					Intent intent = new Intent();
					intent.setAction("xk.core.news");
					intent.putExtra("类型", "音量调节结束");
					sendBroadcast(intent);
					volumeAdjusting = false;
					volumePanel.setVisibility(View.GONE);
					mainPanel.setVisibility(View.VISIBLE);
					bottomControls.setVisibility(View.VISIBLE);
					wallpaperNameText.setVisibility(View.VISIBLE);
				}
			});

		// 音量调节点击事件
		volumeButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					// The volume panel and its flag are set by the receiver on "音量调节开始收到", not
					// here.
					Intent intent = new Intent();
					intent.setAction("xk.core.news");
					intent.putExtra("类型", "音量调节开始");
					sendBroadcast(intent);
				}
			});

		// 播放按钮点击事件
		playPauseButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					// The icon is not toggled locally; it follows the service's "播放状态返回" reply.
					Intent intent = new Intent();
					intent.setAction("xk.core.news");
					intent.putExtra("类型", "播放状态切换");
					sendBroadcast(intent);
				}
			});

		// 播放模式按钮点击事件
		playModeButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					// The mode icon is updated from the "播放模式返回" reply, not here.
					Intent intent = new Intent();
					intent.setAction("xk.core.news");
					intent.putExtra("类型", "播放模式切换");
					sendBroadcast(intent);	
				}
			});

		// 上一壁纸按钮点击事件
		prevWallpaperButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent();
					intent.setAction("xk.core.news");
					intent.putExtra("类型", "上一壁纸");
					sendBroadcast(intent);
				}
			});

		// 下一壁纸按钮点击事件
		nextWallpaperButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent();
					intent.setAction("xk.core.news");
					intent.putExtra("类型", "下一壁纸");
					sendBroadcast(intent);
				}
			});

		// 播放列表按钮点击事件
		playlistButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					// The dialog is shown from the receiver once the list arrives as a JSON array
					// in "播放列表返回".
					Intent intent = new Intent();
					intent.setAction("xk.core.news");
					intent.putExtra("类型", "获取播放列表");
					sendBroadcast(intent);
				}
			});

		// 开始位置按钮点击事件
		startPositionButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					// The flag is set before any reply arrives. Back or onPause will therefore
					// send "结束位置调整" even if the service never confirmed the start.
					positionAdjusting = true;
					Intent intent = new Intent();
					intent.setAction("xk.core.news");
					intent.putExtra("类型", "开始位置调整");
					sendBroadcast(intent);
				}
			});

		// 结束位置按钮点击事件
		endPositionButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					// The position panel stays visible until the service answers with "结束位置调整收到".
					positionAdjusting = false;
					Intent intent = new Intent();
					intent.setAction("xk.core.news");
					intent.putExtra("类型", "结束位置调整");
					sendBroadcast(intent);
				}
			});

		// 重置位置按钮点击事件
		resetPositionButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					showTemporaryText("重置");
					Intent intent = new Intent();
					intent.setAction("xk.core.news");
					intent.putExtra("类型", "重置位置");
					sendBroadcast(intent);
				}
			});

		// 磁力定位辅助按钮点击事件
		magneticAssistIcon.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					// 切换磁力定位辅助状态
					magneticAssist = !magneticAssist;
					if(magneticAssist){
						magneticAssistIcon.setImageResource(R.drawable.magnetic_on);
						showTemporaryText("磁力定位辅助: 开");
					} else {
						magneticAssistIcon.setImageResource(R.drawable.magnetic_off);
						showTemporaryText("磁力定位辅助: 关");
					}
					Intent intent = new Intent();
					intent.setAction("xk.core.news");
					intent.putExtra("类型", "磁力定位辅助变更");
					intent.putExtra("磁力定位辅助", magneticAssist);
					sendBroadcast(intent);
				}
			});

		// 背景颜色按钮点击事件
		backgroundColorButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view)
				{
					// A new dialog and view are built on every tap. colorDialog keeps the latest
					// one so the OK button and swatch handlers can dismiss it.
					AlertDialog.Builder builder = new AlertDialog.Builder(ControlCenterActivity.this, R.style.Dialog);
					View v = LayoutInflater.from(ControlCenterActivity.this).inflate(R.layout.dialog_color_picker, null);
					final EditText editText = (EditText)v.findViewById(R.id.ColorInput);
					TextView okButton = (TextView)v.findViewById(R.id.textView2);

					// 颜色输入确定按钮点击事件
					okButton.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View view)
							{
								// Spaces are stripped and a missing "#" is added, so "ff 00 00"
								// becomes "#ff0000". Color.parseColor accepts #RRGGBB or
								// #AARRGGBB. A colour name like "red" becomes "#red" and is
								// rejected.
								String colorStr = editText.getText().toString().replace(" ", "");
								if (colorStr.startsWith("#") == false)
								{
									colorStr = "#" + colorStr;
								}
								try
								{
									int color = Color.parseColor(colorStr);
									Intent intent = new Intent();
									intent.setAction("xk.core.news");
									intent.putExtra("类型", "背景颜色变更");
									intent.putExtra("背景颜色", color);
									sendBroadcast(intent);
									colorDialog.dismiss();
								}
								catch (Exception e)
								{
									// On a parse failure the dialog stays open and nothing is
									// broadcast or shown.
									return;
								}
							}
						});

					// 创建颜色选择色板
					bqViewGroup colorPicker = (bqViewGroup)v.findViewById(R.id.colorPicker);
					// Adds one 30 dp square per colorPalette entry. Tapping a square sends that
					// colour and closes the dialog.
					for (String colorStr : colorPalette)
					{
						TextView textView = new TextView(ControlCenterActivity.this);
						textView.getLayoutParams();
						textView.setText("");
						textView.setGravity(Gravity.CENTER);
						textView.setWidth(dpToPx(30));
						textView.setHeight(dpToPx(30));
						textView.setBackgroundColor(Color.parseColor(colorStr));
						textView.setTextSize(13);
						// Parsed into a final local so each anonymous listener captures its own
						// swatch colour.
						final int color = Color.parseColor(colorStr);

						// 添加颜色块点击事件
						textView.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View view)
								{
									Intent intent = new Intent();
									intent.setAction("xk.core.news");
									intent.putExtra("类型", "背景颜色变更");
									intent.putExtra("背景颜色", color);
									sendBroadcast(intent);
									colorDialog.dismiss();
								}
							});
						colorPicker.addView(textView);
					}
					builder.setView(v);
					colorDialog = builder.create();
					colorDialog.show();
				}
			});
		// Without the running service the receiver is never registered and nothing is sent. The
		// activity redirects the user and finishes, and onDestroy then skips unregistering because
		// receiver stays null.
		if(isServiceRunning(this, "yyc.xk.core.Wallpaper")){
			// 创建接收视频壁纸消息事件
			IntentFilter filter = new IntentFilter();
			filter.addAction("xk.core.news");
			receiver = new BroadcastReceiver(){
				@Override
				public void onReceive(Context context, Intent intent)
				{
					// Dispatches on "类型". Each branch handles one reply or one show/hide command
					// from the service.
					if (intent.getStringExtra("类型").equals("亮度调节开始收到"))
					{
						brightnessAdjusting = true;
						// Both fields default to 100 when the extras are absent, and both are
						// assigned before either seek bar moves. The seek bars get value minus 10
						// to undo the listeners' +10 offset: a brightness of 60 sets progress 50.
						overallBrightness = intent.getIntExtra("亮度", 100);
						singleBrightness = intent.getIntExtra("单独亮度", 100);
						singleBrightnessSeekBar.setProgress(singleBrightness - 10);
						overallBrightnessSeekBar.setProgress(overallBrightness - 10);
						combinedBrightnessText.setText(overallBrightness * singleBrightness / 100 + "%");
						singleBrightnessText.setText(singleBrightness + "%");
						overallBrightnessText.setText(overallBrightness + "%");
						brightnessPanel.setVisibility(View.VISIBLE);
						mainPanel.setVisibility(View.GONE);
						bottomControls.setVisibility(View.GONE);
						wallpaperNameText.setVisibility(View.GONE);
					}
					else if (intent.getStringExtra("类型").equals("音量调节开始收到"))
					{
						volumeAdjusting = true;
						// A missing "音量" extra shows 0 %.
						volumeSeekBar.setProgress(intent.getIntExtra("音量", 0));
						volumeText.setText(intent.getIntExtra("音量", 0) + "%");
						volumePanel.setVisibility(View.VISIBLE);
						mainPanel.setVisibility(View.GONE);
						bottomControls.setVisibility(View.GONE);
						wallpaperNameText.setVisibility(View.GONE);
					}
					else if (intent.getStringExtra("类型").equals("播放状态返回"))
					{
						// A missing "播放中" extra is treated as playing, so the pause icon is shown.
						if (intent.getBooleanExtra("播放中", true))
						{
							playPauseIcon.setImageResource(R.drawable.pause);
						}
						else
						{
							playPauseIcon.setImageResource(R.drawable.play);
						}
					}
					else if (intent.getStringExtra("类型").equals("播放列表返回"))
					{
						// add(0, …) prepends each item, so the list is shown reversed:
						// ["a","b","c"] becomes [c, b, a]. If the JSON fails partway, the items
						// read so far are still shown. "播放项" is passed through unchanged, -1 when
						// absent.
						String listJson = intent.getStringExtra("列表");
						playlist = new ArrayList<String>();
						try
						{
							JSONArray array = new JSONArray(listJson);
							for (int i = 0;i < array.length();i++)
							{
								playlist.add(0, array.getString(i));
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						playlistPicker.showPlayList(ControlCenterActivity.this, playlist, intent.getIntExtra("播放项", -1));
					}
					else if (intent.getStringExtra("类型").equals("播放模式返回"))
					{
						// Any other mode string leaves the icon as it was.
						if (intent.getStringExtra("数据").equals("single_play"))
						{
							playModeIcon.setImageResource(R.drawable.mode_single);
						}
						else if (intent.getStringExtra("数据").equals("order_play"))
						{
							playModeIcon.setImageResource(R.drawable.mode_order);
						}
						else if (intent.getStringExtra("数据").equals("random_play"))
						{
							playModeIcon.setImageResource(R.drawable.mode_random);
						}
					}
					else if (intent.getStringExtra("类型").equals("提示"))
					{
						showTemporaryText(intent.getStringExtra("数据"));
					}
					else if (intent.getStringExtra("类型").equals("返回壁纸名"))
					{
						wallpaperNameText.setText(intent.getStringExtra("数据"));
					}
					else if (intent.getStringExtra("类型").equals("返回调试数据"))
					{
						// The debug text becomes visible on its first message and no shown code
						// hides it again.
						debugText.setText(intent.getStringExtra("数据"));
						debugText.setVisibility(View.VISIBLE);
					}
					else if (intent.getStringExtra("类型").equals("开始位置调整收到"))
					{
						// 读取磁力定位辅助状态
						magneticAssist = intent.getBooleanExtra("磁力定位辅助", true);
						if(magneticAssist){
							magneticAssistIcon.setImageResource(R.drawable.magnetic_on);
						} else {
							magneticAssistIcon.setImageResource(R.drawable.magnetic_off);
						}
						positionLine.setVisibility(View.VISIBLE);
						resetPositionButton.setVisibility(View.VISIBLE);
						mainPanel.setVisibility(View.GONE);
						positionPanel.setVisibility(View.VISIBLE);
						wallpaperNameText.setVisibility(View.GONE);
						bottomControls.setVisibility(View.GONE);
					}
					else if (intent.getStringExtra("类型").equals("结束位置调整收到"))
					{
						positionLine.setVisibility(View.GONE);
						resetPositionButton.setVisibility(View.GONE);
						mainPanel.setVisibility(View.VISIBLE);
						positionPanel.setVisibility(View.GONE);
						wallpaperNameText.setVisibility(View.VISIBLE);
						bottomControls.setVisibility(View.VISIBLE);
					}
					else if (intent.getStringExtra("类型").equals("显示位置调节"))
					{
						// The service decides whether the entry icons for position, brightness and
						// the light-engine hint are offered. These branches only show or hide
						// them.
						startPositionButton.setVisibility(View.VISIBLE);
					}
					else if (intent.getStringExtra("类型").equals("隐藏位置调节"))
					{
						startPositionButton.setVisibility(View.GONE);
					}
					else if (intent.getStringExtra("类型").equals("显示亮度调节"))
					{
						brightnessIcon.setVisibility(View.VISIBLE);
					}
					else if (intent.getStringExtra("类型").equals("隐藏亮度调节"))
					{
						brightnessIcon.setVisibility(View.GONE);
					}	
					else if (intent.getStringExtra("类型").equals("显示轻量引擎提示"))
					{
						lightEngineIcon.setVisibility(View.VISIBLE);
					}
					else if (intent.getStringExtra("类型").equals("隐藏轻量引擎提示"))
					{
						lightEngineIcon.setVisibility(View.GONE);
					}
				}
			};
			// Stays registered until onDestroy, so replies are handled even while the activity is
			// paused.
			registerReceiver(receiver, filter);

			// 发送初始化消息
			Intent intent = new Intent();
			intent.setAction("xk.core.news");
			// Sent only after registration, so replies to it cannot arrive before the receiver
			// exists.
			intent.putExtra("类型", "初始化");
			sendBroadcast(intent);
		}else{
			// If the package is installed, its launch intent is opened; otherwise a web page is
			// opened. In both cases the activity then finishes.
			if(isPackageInstalled("yyc.xk")) {
				showToast("请先设置视频壁纸哦");
				PackageManager packageManager = getPackageManager();
				Intent intent = packageManager.getLaunchIntentForPackage("yyc.xk");
				startActivity(intent);
			} else {
				showToast("请先安装星空视频壁纸哦");
				Uri uri = Uri.parse("http://www.wallpaper-app.example");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
			finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (receiver != null)
		{
			// Guarded because the receiver exists only when the service was running at creation.
			unregisterReceiver(receiver);
		}
		if (toastTimer != null)
		{
			// Cancelling stops a pending hide task from running after the activity is gone.
			toastTimer.cancel();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// 发送控制中心不可见消息
		Intent intent = new Intent();
		intent.setAction("xk.core.news");
		intent.putExtra("类型", "控制中心不可见");
		sendBroadcast(intent);

		// 位置调整中
		if (positionAdjusting)
		{
			intent = new Intent();
			intent.setAction("xk.core.news");
			intent.putExtra("类型", "结束位置调整");
			sendBroadcast(intent);
			positionAdjusting = false;
			positionLine.setVisibility(View.GONE);
			resetPositionButton.setVisibility(View.GONE);
			mainPanel.setVisibility(View.VISIBLE);
			positionPanel.setVisibility(View.GONE);
			wallpaperNameText.setVisibility(View.VISIBLE);
			bottomControls.setVisibility(View.VISIBLE);
		}
		// 音量调整中
		if (volumeAdjusting)
		{
			intent = new Intent();
			intent.setAction("xk.core.news");
			intent.putExtra("类型", "音量调节结束");
			sendBroadcast(intent);
			volumeAdjusting = false;
			volumePanel.setVisibility(View.GONE);
			mainPanel.setVisibility(View.VISIBLE);
			bottomControls.setVisibility(View.VISIBLE);
			wallpaperNameText.setVisibility(View.VISIBLE);
		}

		// 亮度调整中
		if (brightnessAdjusting)
		{
			intent = new Intent();
			intent.setAction("xk.core.news");
			intent.putExtra("类型", "亮度调节结束");
			intent.putExtra("亮度单独调节", separateBrightness);
			sendBroadcast(intent);
			brightnessAdjusting = false;
			brightnessPanel.setVisibility(View.GONE);
			mainPanel.setVisibility(View.VISIBLE);
			bottomControls.setVisibility(View.VISIBLE);
			wallpaperNameText.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// 发送控制中心可见消息
		Intent intent = new Intent();
		intent.setAction("xk.core.news");
		intent.putExtra("类型", "控制中心可见");
		sendBroadcast(intent);
	}

	// 显示Toast
	public void showToast(String text)
	{
		//加载Toast布局
		View toastRoot = LayoutInflater.from(ControlCenterActivity.this).inflate(R.layout.toast_layout, null);
		//内容
		TextView message = (TextView) toastRoot.findViewById(R.id.message);
		message.setText(text);
		Toast toast = new Toast(ControlCenterActivity.this);
		//setGravity方法用于设置Toast显示的位置，相当于xml中的android:gravity属性
		toast.setGravity(Gravity.CENTER, 0, 0);
		//设置Toast的显示时间
		toast.setView(toastRoot);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	public int dpToPx(float value)
	{
		// Adding 0.5 before truncating rounds to the nearest pixel: 30 dp at density 2.75 gives
		// 82.5 + 0.5 = 83 px.
		return (int) (value * getResources().getDisplayMetrics().density + 0.5F);
	}

	/**
	 * Holds the pending hide task. It is replaced, never reused, because a cancelled Timer cannot
	 * schedule again.
	 */
	Timer toastTimer;
	TimerTask toastTask;
	/**
	 * Starts at 0, so the first call's gap is far above 2400 and always takes the full path that
	 * creates the first timer.
	 */
	long lastToastTime = 0;
	// Toast显示文本
	public void showTemporaryText(String text)
	{
		// Within 2.4 s of the previous message the text is already visible, so only the text
		// changes and the hide is pushed back. A call at 1000 ms and another at 2000 ms give a gap
		// of 1000, and the hide moves to 4400 ms. Calls that keep coming under 2.4 s apart keep it
		// visible.
		final long currentTime = System.currentTimeMillis();
		final long subTime = currentTime - lastToastTime;
		if (subTime < 2400)
		{
			toastText.setText(text);
			// Calling cancel without a null check relies on lastToastTime only becoming nonzero
			// after a timer has been created.
			toastTimer.cancel();

			// The task to run
			toastTask = new TimerTask() {

				@Override
				public void run() {
					// The TimerTask runs on the Timer's own thread, so the view change is posted
					// to the UI thread.
					runOnUiThread(new Runnable() {

							@Override
							public void run() {
								toastText.setVisibility(View.GONE);
							}
						});
				}
			};
			// Create timer
			toastTimer = new Timer();
			// Start the timer in 2.4 seconds
			toastTimer.schedule(toastTask, 2400);
			lastToastTime = System.currentTimeMillis();
			return;
		}
		// Slow path: the text is made visible and a new 2.4 s hide is scheduled.
		toastText.setText(text);
		toastText.setVisibility(View.VISIBLE);

		// The task to run
		toastTask = new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

						@Override
						public void run() {
							toastText.setVisibility(View.GONE);
						}
					});
			}
		};
		// The previous timer's task has run; its thread ends here
		if (toastTimer != null)
		{
			toastTimer.cancel();
		}
		// Create timer
		toastTimer = new Timer();
		// Start the timer in 2.4 seconds
		toastTimer.schedule(toastTask, 2400);

		// Recorded after scheduling. The next call measures its 2.4 s window from this moment.
		lastToastTime = System.currentTimeMillis();
	}

	/**
	 * 判断Service服务是否开启
	 */
	public boolean isServiceRunning(Context context,String className) {  
		// Scans at most 1000 running services and compares the full class name exactly. An empty
		// list returns false.
		boolean isSRunning = false;  
		ActivityManager activityManager = (ActivityManager)  
			context.getSystemService(Context.ACTIVITY_SERVICE);  
		List<ActivityManager.RunningServiceInfo> serviceList  
			= activityManager.getRunningServices(1000);
		if (!(serviceList.size()>0)) {  
			return false;  
		}  
		for (int i=0; i<serviceList.size(); i++) {  
			if (serviceList.get(i).service.getClassName().equals(className) == true) {  
				isSRunning = true;  
				break;  
			}  
		}
		return isSRunning;
	}

	/**
	 * 判断某个Apk是否安装
	 */
	public boolean isPackageInstalled(String packageName)
	{
		// getPackageInfo throws when the package is absent. The exception is caught, packageInfo
		// stays null and the result is false.
		PackageInfo packageInfo = null;

		try
		{
			packageInfo = getPackageManager().getPackageInfo(packageName, 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return packageInfo != null;
	}

	/**
	 * Null when the service was not running in onCreate; onDestroy checks this before
	 * unregistering.
	 */
	BroadcastReceiver receiver;

	/**
	 * Rebuilt on every "播放列表返回" reply, in reverse order of the received array.
	 */
	List<String> playlist;

	PlayListDialog playlistPicker;

	LineView positionLine;
	/**
	 * mainPanel, bottomControls and wallpaperNameText are hidden together whenever an overlay
	 * opens, and shown together when it closes.
	 */
	LinearLayout mainPanel;
	LinearLayout positionPanel;

	RelativeLayout volumePanel;
	VerticalSeekBar volumeSeekBar;
	TextView volumeText;

	RelativeLayout brightnessPanel;
	VerticalSeekBar singleBrightnessSeekBar;
	VerticalSeekBar overallBrightnessSeekBar;
	TextView combinedBrightnessText;
	TextView overallBrightnessText;
	TextView singleBrightnessText;

	ImageView startPositionButton;
	ImageView resetPositionButton;
	ImageView endPositionButton;
	ImageView magneticAssistIcon;
	ImageView backgroundColorButton;

	ImageView lightEngineIcon;
	ImageView brightnessIcon;

	LinearLayout playlistButton;
	LinearLayout prevWallpaperButton;
	LinearLayout nextWallpaperButton;
	LinearLayout playModeButton;
	ImageView playModeIcon;
	LinearLayout playPauseButton;
	ImageView playPauseIcon;
	LinearLayout bottomControls;
	ImageView volumeButton;

	TextView toastText;
	TextView debugText;
	TextView wallpaperNameText;

	//音量调整中
	boolean volumeAdjusting = false;

	//亮度调整中
	boolean brightnessAdjusting = false;

	//位置调整中
	boolean positionAdjusting = false;

	//整体亮度
	int overallBrightness = 100;
	//单独亮度
	int singleBrightness = -100;

	//亮度单独调节
	boolean separateBrightness = false;

	//磁力定位辅助
	boolean magneticAssist = true;

	// 颜色选择器
	String[] colorPalette = new String[]{
		"#1A1A26",
		"#000000",
		"#333333",
		"#555555",
		"#777777",
		"#999999",
		"#142334",
		"#481e1c",
		"#753117",
		"#945833",
		"#e3bd8d",
		"#f8b37f",
		"#134857",
		"#5d3131",
		"#606332",
		"#55bb8a",
		"#1ba784",
		"#b0d5df",
		"#125b9e",
		"#2376b7",
		"#869d9d",
		"#f8c387",
		"#d2b116",
		"#fecc11",
		"#5ca3e1",
		"#4dbeee",
		"#9992ff",
		"#8be4e0",
		"#d67e7d",
		"#ff5c91",
		"#C9FFFC",
		"#d0deaa",
		"#eFeCd6",
		"#f3f1e1",
		"#B8FFEA",
		"#ddEBdd",
	};

	/**
	 * Holds only the most recently shown colour dialog. The OK and swatch handlers dismiss it
	 * through this field.
	 */
	AlertDialog colorDialog;
}
