package gl.wallpaper.core;

//屏幕锁屏与解锁的回调
public interface LockStateListener
{
	//解锁
	void onUnlock();

	//锁屏
	void onLock();
	}
