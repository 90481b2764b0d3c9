package unity.swanob2.com.mobilemedia;

// Implemented by the engine's scripts and handed to MobileMedia.RequestPermission.
public interface MMPermissionReceiver
{
	// 1: storage permission granted, 0: not granted.
	void OnPermissionResult(int result);
}
