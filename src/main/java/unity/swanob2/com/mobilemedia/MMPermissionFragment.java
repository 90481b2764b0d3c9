package unity.swanob2.com.mobilemedia;

import android.Manifest;
import android.app.Fragment;
import android.os.Bundle;

public class MMPermissionFragment extends Fragment
{
	private MMPermissionReceiver receiver;

	public MMPermissionFragment(MMPermissionReceiver receiver)
	{
		this.receiver = receiver;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, 1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Answers once, by the same rule as MobileMedia.CheckPermission, then removes itself.
		receiver.OnPermissionResult(MobileMedia.CheckPermission(getActivity()));
		getFragmentManager().beginTransaction().remove(this).commit();
	}
}
