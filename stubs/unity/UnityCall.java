package unity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import kr.co.quavarel.plugin.YtopApi;

/**
 * Stand-in for the Unity game: makes the calls a C# script makes through
 * AndroidJavaClass("kr.co.quavarel.plugin.YtopApi"), on Robolectric's Android, and prints each result.
 * mvn -q test -Dtest=UnityCall -Dreq_data='{...}' -Dcode=WELCOME -Ddebug=true
 */
@RunWith(RobolectricTestRunner.class)
public class UnityCall {
	@Test
	public void call() {
		ShadowLog.stream = System.out;
		YtopApi.setDebugMode(Boolean.parseBoolean(System.getProperty("debug")));
		boolean enabled = YtopApi.isBonusEnabled(System.getProperty("req_data"), System.getProperty("code", ""));
		System.out.println("isBonusEnabled: " + enabled);
		System.out.println("getResMsg: " + YtopApi.getResMsg());
		System.out.println("getErr: " + YtopApi.getErr());
	}
}
