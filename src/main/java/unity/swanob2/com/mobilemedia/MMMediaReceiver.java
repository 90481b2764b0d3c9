package unity.swanob2.com.mobilemedia;

// Implemented by the engine's scripts and handed to MobileMedia.PickMedia.
public interface MMMediaReceiver
{
	void OnMediaReceived(String path);

	// The paths are joined by '|'.
	void OnMultipleMediaReceived(String paths);
}
