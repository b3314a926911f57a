/*
 * A full-screen control panel that drives a running wallpaper service only through broadcasts with
 * action "xk.core.news", each carrying its kind in the "类型" extra. On creation it checks that the
 * service is running. If it is, the panel registers one receiver for that same action and sends
 * "初始化"; if not, it sends the user elsewhere and finishes. Tapping an icon sends a request, and
 * the volume, brightness and position panels open only when the matching "…收到" reply arrives with
 * the current values. The flags volumeAdjusting, brightnessAdjusting and positionAdjusting record
 * which panel is open, and back, pause and the panels' own taps close it and send the matching end
 * message.
 */
package yyc.xk.core;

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
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import yyc.xk.core.ui.VerticalSeekBar;
import yyc.xk.core.ui.bqViewGroup;
import util.WindowUtils;
import yyc.xk.core.util.DeviceUtils;

public class ControlCenterActivity extends Activity {
	
	/**
	 * Set once in onCreate from DeviceUtils. While it is false, onTouchEvent never forwards
	 * touches, so position adjustment cannot be dragged from this screen.
	 */
	boolean touchEventEnabled = false;
	
	TextView debugText;
	PlayListDialog playlistDialog;
	ImageView positionAdjustIcon;
	ImageView positionConfirmIcon;
	ImageView positionResetIcon;
	ImageView magnetSwitchIcon;
	ImageView backgroundColorIcon;

	TextView wallpaperNameText;
	LineView alignLine;
	
	LinearLayout mainContainer;
	LinearLayout secondaryContainer;
	
	TextView hintText;
	
	LinearLayout playlistLayout;
	LinearLayout prevWallpaperLayout;
	LinearLayout nextWallpaperLayout;
	ImageView playModeIcon;
	LinearLayout playModeLayout;
	ImageView playStatusIcon;
	LinearLayout playStatusLayout;
	
	LinearLayout playControlContainer;
	
	ImageView volumeIcon;
	ImageView brightnessIcon;
	RelativeLayout volumeContainer;
	VerticalSeekBar volumeBar;
	RelativeLayout brightnessContainer;
	VerticalSeekBar brightnessBar;
	VerticalSeekBar globalBrightnessBar;
	TextView brightnessTip;
	TextView globalBrightnessTip;
	TextView singleBrightnessTip;
	ImageView lightEngineTipIcon;
	TextView volumeTip;
	
	/**
	 * Time in ms of the last showHint call. Starting at 0 means the first hint always takes the
	 * branch that makes it visible and creates hintTimer.
	 */
	long lastHintTime = 0;
	AlertDialog colorDialog;
	
	Timer hintTimer;
	TimerTask hintTimerTask;
	
	/**
	 * Overall brightness percent, stored as bar progress + 10. It is overwritten from the
	 * service's "亮度调节开始收到" reply before the brightness panel opens.
	 */
	int globalBrightness = 100;
	/**
	 * Per-wallpaper brightness percent with the same +10 offset as globalBrightness. The effective
	 * value shown to the user is brightness * globalBrightness / 100.
	 */
	int brightness = -100;
	boolean volumeAdjusting = false;
	boolean brightnessAdjusting = false;
	/**
	 * Set true as soon as the adjust icon is tapped, before the service replies, so onTouchEvent
	 * starts forwarding touches at once.
	 */
	boolean positionAdjusting = false;
	boolean singleBrightnessEnabled = false;
	/**
	 * Local copy of the magnet assist flag. The "开始位置调整收到" reply replaces it with the service's
	 * value, so the icon follows the service each time position mode starts.
	 */
	boolean magnetEnabled = true;
	
	/**
	 * Rebuilt on every "播放列表返回" reply and null until the first one arrives.
	 */
	List<String> playlist ;
	
	/**
	 * Stays null when the service is not running; onDestroy relies on that to skip unregistering.
	 */
	BroadcastReceiver receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		touchEventEnabled = DeviceUtils.isTouchAdjustSupported(ControlCenterActivity.this);
		
		Window window = getWindow();
		// Cutout mode needs API 28; on older versions the window keeps its default cutout
		// handling.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
        {
            WindowManager.LayoutParams attr = window.getAttributes();
			WindowUtils.applyCutoutMode(attr, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
			window.setAttributes(attr);
        }
		
		// The translucent status and navigation flags would override the bar colors set below.
		// They are cleared first, then the layout is extended behind the bars.
		int flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        window.clearFlags(flags);
		window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // 透明状态栏
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
		
		
		// The content view must be set before the findViewById calls below, or they all return
		// null.
		setContentView(R.layout.activity_control_center);
		
		playlistDialog = new PlayListDialog();
	
		debugText = findViewById(R.id.控制中心调试文本);
		wallpaperNameText = findViewById(R.id.控制中心壁纸名);
		positionAdjustIcon = findViewById(R.id.控制中心位置调节);
		positionResetIcon = findViewById(R.id.控制中心位置重置);
		positionConfirmIcon = findViewById(R.id.控制中心位置确定);
		magnetSwitchIcon = findViewById(R.id.控制中心磁力开关);
		backgroundColorIcon = findViewById(R.id.控制中心背景颜色);
		alignLine = findViewById(R.id.控制中心对齐线);
		mainContainer = findViewById(R.id.控制中心容器);
		secondaryContainer = findViewById(R.id.控制中心容器2);
		hintText = findViewById(R.id.控制中心提示器);
		playlistLayout = findViewById(R.id.控制中心播放列表);
		prevWallpaperLayout = findViewById(R.id.控制中心上一壁纸);
		nextWallpaperLayout = findViewById(R.id.控制中心下一壁纸);
		playModeIcon = findViewById(R.id.控制中心播放模式图标);
		playModeLayout = findViewById(R.id.控制中心播放模式);
		playStatusIcon = findViewById(R.id.控制中心播放状态图标);
		playStatusLayout = findViewById(R.id.控制中心播放状态);
		playControlContainer = findViewById(R.id.控制中心播放控制容器);
		volumeIcon = findViewById(R.id.控制中心音量);
		brightnessIcon = findViewById(R.id.控制中心亮度);
		volumeContainer = findViewById(R.id.控制中心音量调节容器);
		volumeBar = findViewById(R.id.控制中心音量条);
		volumeTip = findViewById(R.id.控制中心音量提示);
		brightnessContainer = findViewById(R.id.控制中心亮度调节容器);
		brightnessBar = findViewById(R.id.控制中心亮度条);
		globalBrightnessBar = findViewById(R.id.控制中心全局亮度条);
		brightnessTip = findViewById(R.id.控制中心亮度提示);
		globalBrightnessTip = findViewById(R.id.控制中心全局亮度条提示);
		singleBrightnessTip = findViewById(R.id.控制中心亮度条提示);
		lightEngineTipIcon = findViewById(R.id.控制中心轻量引擎提示);
		
		// Every broadcast from this screen uses one action, so the receiver registered later in
		// onCreate also gets them. Their kinds match none of its branches, so they are ignored.
		playlistLayout.setOnClickListener(new View.OnClickListener( ){
				public void onClick(View v)
				{
					Intent intent = new Intent();
					intent.setAction("xk.core.news"); 
					intent.putExtra("类型", "获取播放列表"); 
					sendBroadcast(intent);
				}
			});
		// Only the local flag changes here. The views switch in the receiver when the "开始位置调整收到"
		// reply arrives.
		positionAdjustIcon.setOnClickListener(new View.OnClickListener( ){
				public void onClick(View v)
				{
					positionAdjusting = true;
					Intent intent = new Intent();
					intent.setAction("xk.core.news"); 
					intent.putExtra("类型", "开始位置调整"); 
					sendBroadcast(intent);
				}
			});
		
		positionConfirmIcon.setOnClickListener(new View.OnClickListener( ){
				public void onClick(View v)
				{
					positionAdjusting = false;
					Intent intent = new Intent();
					intent.setAction("xk.core.news"); 
					intent.putExtra("类型", "结束位置调整"); 
					sendBroadcast(intent);
				}
			});
			
		// The hint is shown locally first, then the service is asked to reset; no reply is
		// awaited.
		positionResetIcon.setOnClickListener(new View.OnClickListener( ){
				public void onClick(View v)
				{
					showHint("重置");
					Intent intent = new Intent();
					intent.setAction("xk.core.news"); 
					intent.putExtra("类型", "重置位置"); 
					sendBroadcast(intent);
				}
			}); 
			
		// The local flag and icon flip before the service is told, so the screen shows the change
		// even if no reply comes. The new value travels in "磁力定位辅助".
		magnetSwitchIcon.setOnClickListener(new View.OnClickListener( ){
				public void onClick(View v)
				{
					magnetEnabled = !magnetEnabled;
					
					if(magnetEnabled){
						magnetSwitchIcon.setImageResource(R.drawable.magnetism_on);
						showHint("磁力定位辅助: 开");
					}else{
						magnetSwitchIcon.setImageResource(R.drawable.magnetism_off);
						showHint("磁力定位辅助: 关");
					}
					Intent intent = new Intent();
					intent.setAction("xk.core.news"); 
					intent.putExtra("类型", "磁力定位辅助变更"); 
					intent.putExtra("磁力定位辅助", magnetEnabled); 
					sendBroadcast(intent);
				}
			});	
			
		// Each tap builds a fresh dialog with a fresh set of swatches. colorDialog holds the
		// latest dialog so the click handlers inside it can dismiss it.
		backgroundColorIcon.setOnClickListener(new View.OnClickListener( ){
				public void onClick(View v)
				{
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ControlCenterActivity.this, 
							 R.style.DialogTheme2);
					View dialogView = LayoutInflater.from(ControlCenterActivity.this).inflate(R.layout.background_choose, null);
					final EditText customColorInput = (EditText) dialogView.findViewById(R.id.颜色自定义输入框);

					TextView customColorConfirm = (TextView) dialogView.findViewById(R.id.颜色自定义确认);
					
					customColorConfirm.setOnClickListener(new View.OnClickListener( ){
							public void onClick(View v){
								// Spaces are stripped and a missing '#' is added, so "ff 80 00"
								// becomes "#ff8000" before parsing.
								String colorStr = customColorInput.getText().toString().replace(" ", "");
								
								if (!colorStr.startsWith("#")) {
									colorStr = "#" + colorStr;
								}
								// Color.parseColor throws IllegalArgumentException for text it
								// cannot read. The catch swallows it, nothing is sent and the
								// dialog stays open for another try.
								try {
									int customColor = Color.parseColor(colorStr);
									
									Intent intent = new Intent();
									intent.setAction("xk.core.news"); 
									intent.putExtra("类型", "背景颜色变更"); 
									intent.putExtra("背景颜色", customColor); 
									sendBroadcast(intent);
									
									// colorDialog is assigned further down, before show(), so it
									// is set by the time any click can reach this line.
									colorDialog.dismiss();
									
								} catch (Exception e) {
									
								}
							}
						});
					
					bqViewGroup colorContainer = (bqViewGroup) dialogView.findViewById(R.id.颜色选择容器);
					// One 30dp square is added per preset, in array order. colorPresets is an
					// instance field set at construction, so it is filled before onCreate runs.
					for (String colorStr : colorPresets) {
						TextView 色块 = new TextView(ControlCenterActivity.this);
						色块.setText("");
						色块.getLayoutParams();
						色块.setGravity(Gravity.CENTER);
						色块.setWidth(dpToPx(( 30)));
						色块.setHeight(dpToPx(( 30)));
						色块.setBackgroundColor(Color.parseColor(colorStr));
						色块.setTextSize(13);

						// Parsed into a final local so each swatch's listener captures its own
						// color.
						final int presetColor = Color.parseColor(colorStr);
						色块.setOnClickListener(new View.OnClickListener( ){
								public void onClick(View v)
								{
									Intent intent = new Intent();
									intent.setAction("xk.core.news"); 
									intent.putExtra("类型", "背景颜色变更"); 
									intent.putExtra("背景颜色", presetColor); 
									sendBroadcast(intent);
									colorDialog.dismiss();
								}
							});

						colorContainer.addView(色块);
					}

					builder.setView(dialogView);
					colorDialog = builder.create();
					colorDialog.show();
					
				}
			});	
			
		// Both brightness bars store progress + 10, so progress 0 means 10% and the level never
		// reaches 0. Example: progress 70 gives brightness 80, and with globalBrightness 50 the
		// combined tip shows 80 * 50 / 100 = 40%.
		brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					brightness = progress + 10;
					// Integer arithmetic truncates, so 85 * 55 / 100 gives 46.
					brightnessTip.setText(brightness * globalBrightness / 100 + "%");
					
					singleBrightnessTip.setText(brightness + "%");
					
					Intent intent = new Intent();
					intent.setAction("xk.core.news"); 
					intent.putExtra("类型", "亮度调节"); 
					// Both values are sent together whichever bar moved, so the service always
					// gets a full pair.
					intent.putExtra("亮度", globalBrightness); 
					intent.putExtra("单独亮度", brightness); 
					sendBroadcast(intent);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});	
			
		// Works like the per-wallpaper bar but updates globalBrightness. The receiver's
		// setProgress calls also fire these listeners when the value differs from the bar's
		// current one. Opening the panel can therefore send "亮度调节" broadcasts carrying the
		// received values.
		globalBrightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					globalBrightness = progress + 10;
					brightnessTip.setText(brightness * globalBrightness / 100 + "%");
					
					globalBrightnessTip.setText(globalBrightness + "%");
					
					Intent intent = new Intent();
					intent.setAction("xk.core.news"); 
					intent.putExtra("类型", "亮度调节"); 
					intent.putExtra("亮度", globalBrightness); 
					intent.putExtra("单独亮度", brightness); 
					sendBroadcast(intent);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});	
			
		// Progress is sent as is, with no offset, so volume can reach 0.
		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					volumeTip.setText(progress + "%");
					
					Intent intent = new Intent();
					intent.setAction("xk.core.news"); 
					intent.putExtra("类型", "音量调节"); 
					intent.putExtra("音量", progress); 
					sendBroadcast(intent);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});		
			
		// Tapping the brightness overlay closes it. This sequence matches the brightness branch of
		// onBackPressed and onPause.
		brightnessContainer.setOnClickListener(new View.OnClickListener( ){
				public void onClick(View v)
				{
					Intent intent = new Intent();
					intent.setAction("xk.core.news"); 
					intent.putExtra("类型", "亮度调节结束"); 
					intent.putExtra("亮度单独调节", singleBrightnessEnabled); 
					sendBroadcast(intent);
					
					brightnessAdjusting = false;
					
					brightnessContainer.setVisibility(View.GONE);
					mainContainer.setVisibility(View.VISIBLE);
					playControlContainer.setVisibility(View.VISIBLE);
					wallpaperNameText.setVisibility(View.VISIBLE);
				}
			});		
			
		// Only a request. The panel opens in the receiver once "亮度调节开始收到" arrives with the current
		// levels.
		brightnessIcon.setOnClickListener(new View.OnClickListener( ){
				public void onClick(View v)
				{
					Intent intent = new Intent();
					intent.setAction("xk.core.news"); 
					intent.putExtra("类型", "亮度调节开始"); 
					sendBroadcast(intent);
				}
			});		
			
		// Same closing sequence as the volume branch in onBackPressed and onPause.
		volumeContainer.setOnClickListener(new View.OnClickListener( ){
				public void onClick(View v)
				{
					Intent intent = new Intent();
					intent.setAction("xk.core.news"); 
					intent.putExtra("类型", "音量调节结束"); 
					sendBroadcast(intent);
					
					volumeAdjusting = false;
					
					volumeContainer.setVisibility(View.GONE);
					mainContainer.setVisibility(View.VISIBLE);
					playControlContainer.setVisibility(View.VISIBLE);
					wallpaperNameText.setVisibility(View.VISIBLE);
				}
			});		
			
		volumeIcon.setOnClickListener(new View.OnClickListener( ){
				public void onClick(View v)
				{
					Intent intent = new Intent();
					intent.setAction("xk.core.news"); 
					intent.putExtra("类型", "音量调节开始"); 
					sendBroadcast(intent);
				}
			});
			
		playStatusLayout.setOnClickListener(new View.OnClickListener( ){
				public void onClick(View v)
				{
					Intent intent = new Intent();
					intent.setAction("xk.core.news"); 
					intent.putExtra("类型", "播放状态切换"); 
					sendBroadcast(intent);
				}
			});	
			
		playModeLayout.setOnClickListener(new View.OnClickListener( ){
				public void onClick(View v)
				{
					Intent intent = new Intent();
					intent.setAction("xk.core.news"); 
					intent.putExtra("类型", "播放模式切换"); 
					sendBroadcast(intent);
				}
			});		
			
		prevWallpaperLayout.setOnClickListener(new View.OnClickListener( ){
				public void onClick(View v)
				{
					Intent intent = new Intent();
					intent.setAction("xk.core.news"); 
					intent.putExtra("类型", "上一壁纸"); 
					sendBroadcast(intent);
				}
			});	
			
		nextWallpaperLayout.setOnClickListener(new View.OnClickListener( ){
				public void onClick(View v)
				{
					Intent intent = new Intent();
					intent.setAction("xk.core.news"); 
					intent.putExtra("类型", "下一壁纸"); 
					sendBroadcast(intent);
				}
			});	
			
		
		lightEngineTipIcon.setOnClickListener(new View.OnClickListener( ){
				public void onClick(View v)
				{
					showHint("使用轻量引擎时，亮度和显示布局调节不可用");
				} 
			});	
			
			
			
		//首先判断服务是否运行，如果没运行，则退出并提示设置视频壁纸
		//如果运行中则注册广播并绑定信息
			
		if(isServiceRunning(ControlCenterActivity.this, "yyc.xk.core.Wallpaper")){
			// The receiver is registered only when the service class was found running; otherwise
			// receiver stays null.
			IntentFilter filter = new IntentFilter();
			filter.addAction("xk.core.news");
			receiver = new BroadcastReceiver(){
				@Override
				public void onReceive(Context context, Intent intent)
				{
					
					// Each branch reads "类型" again and compares it with a fixed kind. Only the
					// first match runs, and unknown kinds fall through with no effect.
					if(intent.getStringExtra("类型").equals("亮度调节开始收到")){
						brightnessAdjusting = true;
						
						// The defaults of 100 apply when the reply lacks an extra. The bars are
						// set to value − 10 to undo the listeners' +10 offset, so 60 becomes
						// progress 50.
						globalBrightness = intent.getIntExtra("亮度", 100);
						brightness = intent.getIntExtra("单独亮度", 100);
						
						brightnessBar.setProgress(brightness - 10);
						
						globalBrightnessBar.setProgress(globalBrightness - 10);
						
						brightnessTip.setText(globalBrightness * brightness / 100 + "%");
						
						singleBrightnessTip.setText(brightness + "%");
						
						globalBrightnessTip.setText(globalBrightness + "%");
						
						// Each adjust panel hides the main controls, the play controls and the
						// wallpaper name. Closing a panel restores exactly these three.
						brightnessContainer.setVisibility(View.VISIBLE);
						mainContainer.setVisibility(View.GONE);
						playControlContainer.setVisibility(View.GONE);
						wallpaperNameText.setVisibility(View.GONE);
					}else if(intent.getStringExtra("类型").equals("音量调节开始收到")){
						volumeAdjusting = true;
						
						// The same volume extra fills both the bar and the tip, with 0 used when
						// it is missing.
						volumeBar.setProgress(intent.getIntExtra("音量", 0));
						
						
						volumeTip.setText(intent.getIntExtra("音量", 0) + "%");
						
						volumeContainer.setVisibility(View.VISIBLE);
						mainContainer.setVisibility(View.GONE);
						playControlContainer.setVisibility(View.GONE);
						wallpaperNameText.setVisibility(View.GONE);
					}else if(intent.getStringExtra("类型").equals("播放状态返回")){
						// A missing "播放中" counts as playing, so the pause icon is shown.
						if(intent.getBooleanExtra("播放中", true)){
							playStatusIcon.setImageResource(R.drawable.pause);
						}else{
							playStatusIcon.setImageResource(R.drawable.play);
						}
					}else if(intent.getStringExtra("类型").equals("播放列表返回")){
						String str = intent.getStringExtra("列表");
						// A new list is built for each reply, and add(0, …) reverses the order:
						// ["a","b","c"] becomes [c, b, a]. If parsing fails partway, the entries
						// read so far are kept and the dialog still opens.
						playlist = new ArrayList<>();
						try
						{
							JSONArray array = new JSONArray(str);

							for (int i = 0; i < array.length(); i++)
							{
								playlist.add(0, array.getString(i));
							}

						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						
						// "播放项" defaults to -1 when absent.
						playlistDialog.showPlayList(ControlCenterActivity.this,playlist,intent.getIntExtra("播放项", -1));
					}else if(intent.getStringExtra("类型").equals("播放模式返回")){
						// Any other "数据" value leaves the icon unchanged.
						if(intent.getStringExtra("数据").equals("single_play")){	
							playModeIcon.setImageResource(R.drawable.single_play);
						}else if(intent.getStringExtra("数据").equals("order_play")){
							playModeIcon.setImageResource(R.drawable.order_play);
						}else if(intent.getStringExtra("数据").equals("random_play")){
							playModeIcon.setImageResource(R.drawable.random_play);
						}
					}else if(intent.getStringExtra("类型").equals("提示")){
						showHint(intent.getStringExtra("数据"));
					}else if(intent.getStringExtra("类型").equals("返回壁纸名")){
						wallpaperNameText.setText(intent.getStringExtra("数据"));
					}else if(intent.getStringExtra("类型").equals("返回调试数据")){
						// The debug text becomes visible on the first such reply, and nothing in
						// this class hides it again.
						debugText.setText(intent.getStringExtra("数据"));
						debugText.setVisibility(View.VISIBLE);
					}else if(intent.getStringExtra("类型").equals("开始位置调整收到")){

						// Defaults to true when absent, matching the field's initial value.
						magnetEnabled = intent.getBooleanExtra("磁力定位辅助", true);
						
						if(magnetEnabled){
							magnetSwitchIcon.setImageResource(R.drawable.magnetism_on);
						}else{
							magnetSwitchIcon.setImageResource(R.drawable.magnetism_off);
						}
						
						// The align line and reset icon appear only in position mode and are
						// hidden again when it ends.
						alignLine.setVisibility(View.VISIBLE);
						positionResetIcon.setVisibility(View.VISIBLE);
						mainContainer.setVisibility(View.GONE);
						secondaryContainer.setVisibility(View.VISIBLE);
						wallpaperNameText.setVisibility(View.GONE);
						playControlContainer.setVisibility(View.GONE);
					}else if(intent.getStringExtra("类型").equals("结束位置调整收到")){
						alignLine.setVisibility(View.GONE);
						positionResetIcon.setVisibility(View.GONE);
						mainContainer.setVisibility(View.VISIBLE);
						secondaryContainer.setVisibility(View.GONE);
						wallpaperNameText.setVisibility(View.VISIBLE);
						playControlContainer.setVisibility(View.VISIBLE);
					}else if(intent.getStringExtra("类型").equals("显示位置调节")){
						// These toggles let the service hide controls that do not apply. When
						// tapped, the light-engine tip icon explains why brightness and layout
						// adjustment are unavailable.
						positionAdjustIcon.setVisibility(View.VISIBLE);
					}else if(intent.getStringExtra("类型").equals("隐藏位置调节")){
						positionAdjustIcon.setVisibility(View.GONE);
					}else if(intent.getStringExtra("类型").equals("显示亮度调节")){
						brightnessIcon.setVisibility(View.VISIBLE);
					}else if(intent.getStringExtra("类型").equals("隐藏亮度调节")){
						brightnessIcon.setVisibility(View.GONE);
					}else if(intent.getStringExtra("类型").equals("显示轻量引擎提示")){
						lightEngineTipIcon.setVisibility(View.VISIBLE);
					}else if(intent.getStringExtra("类型").equals("隐藏轻量引擎提示")){
						lightEngineTipIcon.setVisibility(View.GONE);
						
					}
				}
			};
			registerReceiver(receiver,filter);
			
			// Sent only after registration, so any reply to it reaches the receiver instead of
			// being dropped.
			Intent initIntent = new Intent();
			initIntent.setAction("xk.core.news"); 
			initIntent.putExtra("类型", "初始化"); 
			sendBroadcast(initIntent);
			
		}else{
			// The screen cannot work without the service. It points the user elsewhere and then
			// finishes in both branches.
			if(isPackageInstalled("yyc.xk")){
				showToast("请先设置视频壁纸哦");
				PackageManager packageManager = getPackageManager();  
				startActivity(packageManager.getLaunchIntentForPackage("yyc.xk"));
			}else{
				showToast("请先安装星空视频壁纸哦");
				Uri uri = Uri.parse("http://www.app-site.example"); 
				startActivity(new Intent(Intent.ACTION_VIEW, uri)); 
			}
			finish();
		}
		
	}
	
	/**
	 * Back closes only the first open panel, checked in the order volume, brightness, position.
	 * Only when none is open does back finish the activity.
	 */
	@Override
	public void onBackPressed(){
		if(volumeAdjusting){
			Intent intent = new Intent();
			intent.setAction("xk.core.news");
			intent.putExtra("类型", "音量调节结束"); 
			sendBroadcast(intent);

			volumeAdjusting = false;

			volumeContainer.setVisibility(View.GONE);
			mainContainer.setVisibility(View.VISIBLE);
			playControlContainer.setVisibility(View.VISIBLE);
			wallpaperNameText.setVisibility(View.VISIBLE);
		}else if(brightnessAdjusting){
			Intent intent = new Intent();
			intent.setAction("xk.core.news"); 
			intent.putExtra("类型", "亮度调节结束"); 
			intent.putExtra("亮度单独调节", singleBrightnessEnabled); 
			sendBroadcast(intent);
			
			brightnessAdjusting = false;
			
			brightnessContainer.setVisibility(View.GONE);
			mainContainer.setVisibility(View.VISIBLE);
			playControlContainer.setVisibility(View.VISIBLE);
			wallpaperNameText.setVisibility(View.VISIBLE);
		}else if(positionAdjusting){
			// Unlike the confirm icon, this branch resets the views locally without waiting for
			// "结束位置调整收到".
			Intent intent = new Intent();
			intent.setAction("xk.core.news"); 
			intent.putExtra("类型", "结束位置调整"); 
			sendBroadcast(intent);
			
			positionAdjusting = false;
			
			alignLine.setVisibility(View.GONE);
			positionResetIcon.setVisibility(View.GONE);
			mainContainer.setVisibility(View.VISIBLE);
			secondaryContainer.setVisibility(View.GONE);
			wallpaperNameText.setVisibility(View.VISIBLE);
			playControlContainer.setVisibility(View.VISIBLE);
		
		}else{
			finish();
		}
	}
	
	
	@Override
	protected void onDestroy(){
		// The receiver is unregistered only if onCreate registered it. Cancelling hintTimer stops
		// a pending hide task from touching views after destruction.
		super.onDestroy();
		if(receiver != null){
			unregisterReceiver(receiver);
		}
		if(hintTimer != null){
			hintTimer.cancel();
		}
	}
	
	
	@Override
    protected void onPause()
	{
		// Tells the service the panel is hidden, then closes every open mode, not just one as back
		// does. No mode stays active while the screen is not shown.
		super.onPause();
		
		Intent intent = new Intent();
		intent.setAction("xk.core.news"); 
		intent.putExtra("类型", "控制中心不可见"); 
		sendBroadcast(intent);

		if(positionAdjusting){
			intent = new Intent();
			intent.setAction("xk.core.news"); 
			intent.putExtra("类型", "结束位置调整"); 
			sendBroadcast(intent);
			
			positionAdjusting = false;
			
			alignLine.setVisibility(View.GONE);
			positionResetIcon.setVisibility(View.GONE);
			mainContainer.setVisibility(View.VISIBLE);
			secondaryContainer.setVisibility(View.GONE);
			wallpaperNameText.setVisibility(View.VISIBLE);
			playControlContainer.setVisibility(View.VISIBLE);
		}
		
		if(volumeAdjusting){
			intent = new Intent();
			intent.setAction("xk.core.news"); 
			intent.putExtra("类型", "音量调节结束"); 
			sendBroadcast(intent);
			
			volumeAdjusting = false;

			volumeContainer.setVisibility(View.GONE);
			mainContainer.setVisibility(View.VISIBLE);
			playControlContainer.setVisibility(View.VISIBLE);
			wallpaperNameText.setVisibility(View.VISIBLE);
		}
		
		if(brightnessAdjusting){
			intent = new Intent();
			intent.setAction("xk.core.news"); 
			intent.putExtra("类型", "亮度调节结束"); 
			intent.putExtra("亮度单独调节", singleBrightnessEnabled); 
			sendBroadcast(intent);
			
			brightnessAdjusting = false;
			
			brightnessContainer.setVisibility(View.GONE);
			mainContainer.setVisibility(View.VISIBLE);
			playControlContainer.setVisibility(View.VISIBLE);
			wallpaperNameText.setVisibility(View.VISIBLE);
		}
		
	}
	
	
    @Override
    protected void onResume()
	{
		// Paired with onPause. It is sent on every resume, including the first one after onCreate.
		super.onResume();
		
		Intent intent = new Intent();
		intent.setAction("xk.core.news"); 
		intent.putExtra("类型", "控制中心可见"); 
		sendBroadcast(intent);
		
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{

		// The raw MotionEvent is forwarded as a parcelable extra only while touch support and
		// position mode are both on. The event still goes to the default handler afterwards.
		if(touchEventEnabled){
			if(positionAdjusting){
				Intent intent = new Intent();
				intent.setAction("xk.core.news"); 
				intent.putExtra("类型", "位置调整中"); 
				intent.putExtra("event", event); 
				sendBroadcast(intent);
			}
		}
		
		return super.onTouchEvent(event);
	} 
	
	public boolean isServiceRunning(Context context, String serviceName){
        // Scans up to 1000 running services and compares each class name exactly with serviceName.
        // An empty list gives false.
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> infos = mActivityManager.getRunningServices(1000);
        boolean result;
        if (infos.size() > 0) {
            result = false;
            for (int i = 0; i < infos.size(); i++) {
                if (infos.get(i).service.getClassName().equals(serviceName)) {
                    result = true;
                    break;
                }
            }
        } else {
            result = false;
        }
        return result;
    }
	
	

	
	
	public boolean isPackageInstalled(String packageName) {
		// getPackageInfo throws when the package is absent. The exception is logged, packageInfo
		// stays null and false is returned.
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(packageName, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (packageInfo == null) {

			return false;

		} else {

			return true;
		}

	}
	
	public void showToast(String text){
		// Builds the toast from a custom layout, centered, with the long duration.
		View tv = LayoutInflater.from(ControlCenterActivity.this).inflate(R.layout.toast, null);
		TextView t = (TextView) tv.findViewById(R.id.toast提示);
		t.setText(text);

		Toast toast = new Toast(ControlCenterActivity.this);
		toast.setGravity(Gravity.CENTER,0,0);
		toast.setView(tv);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * Every entry must be text Color.parseColor accepts, because the swatch loop parses each one
	 * with no catch.
	 */
	String[] colorPresets = new String[]{			
		"#1A1A26",
		"#000000", "#333333", "#555555", "#777777", "#999999",
		"#142334", "#481e1c", "#753117", "#945833",
		"#e3bd8d", "#f8b37f", "#134857",
		"#5d3131",
		"#606332", "#55bb8a", "#1ba784",
		"#b0d5df",
		"#125b9e", "#2376b7", "#869d9d", "#f8c387",
		"#d2b116", "#fecc11", "#5ca3e1",
		"#4dbeee", "#9992ff", "#8be4e0",
		"#d67e7d", "#ff5c91",
		"#C9FFFC", "#d0deaa",
		"#eFeCd6", "#f3f1e1",
		"#B8FFEA", "#ddEBdd"
	};
	
	public int dpToPx(float value)
	{
		// Converts dp to pixels with rounding. For example, 30 at density 2.75 gives 30 * 2.75 +
		// 0.5 = 83.0, which casts to 83.
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (value * scale + 0.5f);
	}

	public void showHint(String hint){
		// Callers are click handlers and the receiver, which run on the main thread. A hint shown
		// less than 2400 ms ago is still visible, so only the text changes and the hide deadline
		// moves back. Otherwise the hint is made visible and a new 2400 ms hide task is scheduled.
		long now = System.currentTimeMillis();
		
		hintText.setText(hint);
		
		// Example: hints at t=0 and t=1000 ms. The second call cancels the first timer, so the
		// text hides at t=3400 rather than t=2400.
		if(now - lastHintTime < 2400){
			// hintTimer is non-null here because the first call always takes the else branch,
			// which creates it.
			hintTimer.cancel();
			

			hintTimerTask= new TimerTask(){

				@Override
				public void run()
				{
					// A TimerTask runs on the Timer's own thread, so the visibility change is
					// posted to the UI thread.
					runOnUiThread(new Runnable(){

							@Override
							public void run()
							{
								hintText.setVisibility(View.GONE);									
							}
						});

				}

			};

			hintTimer = new Timer();
			hintTimer.schedule(hintTimerTask, 2400);
			lastHintTime = System.currentTimeMillis();
		}else{
			hintText.setVisibility(View.VISIBLE);
			
			hintTimerTask = new TimerTask(){

				@Override
				public void run()
				{
					runOnUiThread(new Runnable(){

							@Override
							public void run()
							{
								hintText.setVisibility(View.GONE);									
							}
						});

				}

			};
			// The previous timer's task has run; its thread ends here
			if(hintTimer != null){
				hintTimer.cancel();
			}
			// A new Timer is created because a cancelled Timer cannot schedule tasks again.
			hintTimer = new Timer();
			hintTimer.schedule(hintTimerTask, 2400);
			lastHintTime = System.currentTimeMillis();
		}
	}
	
}
