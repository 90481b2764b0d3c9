package unity.swanob2.com.mobilemedia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start: plays the game engine's part, calling the plug-in as a game's scripts do, with
// Robolectric as the Android host. Run with: mvn -B -q test -Dtest=MobileMediaExample
@RunWith(RobolectricTestRunner.class)
public class MobileMediaExample implements MMPermissionReceiver, MMMediaReceiver
{
	public void OnPermissionResult(int result)
	{
		System.out.println("OnPermissionResult: " + result);
	}

	public void OnMediaReceived(String path)
	{
		System.out.println("OnMediaReceived: " + path);
	}

	public void OnMultipleMediaReceived(String paths)
	{
		System.out.println("OnMultipleMediaReceived: " + paths);
	}

	@Test
	public void Run()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		System.out.println("CheckAndroidVersion: " + MobileMedia.CheckAndroidVersion());

		// The user allows storage in the system's prompt.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		MobileMedia.RequestPermission(activity, this, 1);

		// A game's screenshot, saved to Pictures and handed to the media scanner.
		String screenshot = MobileMedia.GetMediaPath(activity, "MobileMediaExample", "Pictures") + "screenshot.png";
		Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		MobileMedia.ImportBitmapAsPng(activity, bitmap, screenshot);
		MobileMedia.MediaScanFile(activity, screenshot);
		System.out.println("GetMediaFilePath: " + MobileMedia.GetMediaFilePath(activity, 0, 0, "MobileMediaExample", "Pictures"));
		System.out.println("GetMediaImage: " + MobileMedia.GetMediaImage(activity, 0, 0, 128, "MobileMediaExample", "Pictures", activity.getCacheDir() + "/thumbnail.png", false));

		MobileMedia.PickMedia(activity, this, 0, false, "Pick an image", "", false, true, false);
		shadowOf(Looper.getMainLooper()).idle();
		// The gallery app answers with the screenshot.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(screenshot))));
	}
}
