package kr.co.quavarel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.sun.net.httpserver.HttpsServer;

import ytop.YtopServer;

@RunWith(RobolectricTestRunner.class)
public class YtopApiTest {
	private HttpsServer server;

	@Before
	public void startServer() throws Exception {
		server = YtopServer.start(0, "ACCESS", "SECRET", Collections.singleton("WELCOME"));
		YtopApi.setDebugMode(false);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String req(String method, String url, String secret) {
		return "{\"method\":\"" + method + "\",\"host\":\"localhost:" + server.getAddress().getPort() + "\",\"url\":\"" + url
				+ "\",\"access_token\":\"ACCESS\",\"secret_token\":\"" + secret + "\"}";
	}

	@Test
	public void v1GetSendsCodeInPath() {
		String req = req("GET", "/api/bonus", "SECRET");
		assertTrue(YtopApi.isBonusEnabled(req, "WELCOME"));
		assertEquals("{\"result\":\"success\",\"message\":\"bonus code accepted\"}", YtopApi.getResMsg());
		assertEquals("", YtopApi.getErr());

		assertFalse(YtopApi.isBonusEnabled(req, "NOPE"));
		assertEquals("invalid bonus code", YtopApi.getResMsg());
		assertEquals("", YtopApi.getErr());
	}

	@Test
	public void v2PostSendsCodeAsVal() {
		String req = req("POST", "/api/v2/bonus", "SECRET");
		assertTrue(YtopApi.isBonusEnabled(req, "WELCOME"));
		assertEquals("{\"result\":\"success\",\"message\":\"bonus code accepted\"}", YtopApi.getResMsg());

		assertFalse(YtopApi.isBonusEnabled(req, "NOPE"));
		assertEquals("invalid bonus code", YtopApi.getResMsg());
	}

	@Test
	public void timestampIsKoreanTime() throws Exception {
		YtopApi.setDebugMode(true);
		YtopApi.isBonusEnabled(req("GET", "/api/bonus", "SECRET"), "WELCOME");
		String url = ShadowLog.getLogsForTag("YTConnect").get(0).msg;
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		df.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
		long t = df.parse(url.replaceAll(".*_t=(\\d{14}).*", "$1")).getTime();
		assertTrue(Math.abs(System.currentTimeMillis() - t) < 60000);
	}

	@Test
	public void wrongSecretIsRefused() {
		// GET still reads the 401 body; the body-sending path returns ""
		assertFalse(YtopApi.isBonusEnabled(req("GET", "/api/bonus", "WRONG"), "WELCOME"));
		assertEquals("invalid signature", YtopApi.getResMsg());

		assertEquals("", YtopApi.getBonus(req("POST", "/api/v2/bonus", "WRONG"), "WELCOME"));
	}

	@Test
	public void emptyCodeIsAnError() throws Exception {
		String req = req("GET", "/api/bonus", "SECRET");
		assertFalse(YtopApi.isBonusEnabled(req, ""));
		assertEquals("", YtopApi.getBonus(req, ""));
		assertEquals("java.lang.Exception: Request data is nothing", YtopApi.getErr());
		try {
			new YTConnect(req, "").Start();
			throw new AssertionError("Start() must throw");
		} catch (Exception e) {
			assertEquals("Request data is nothing", e.getMessage());
		}
	}

	@Test
	public void debugModeShowsYLogLines() {
		String req = req("GET", "/api/bonus", "SECRET");
		YtopApi.isBonusEnabled(req, "WELCOME");
		assertTrue(ShadowLog.getLogsForTag("YTConnect").stream().noneMatch(l -> l.msg.startsWith("https://")));

		YtopApi.setDebugMode(true);
		YtopApi.isBonusEnabled(req, "WELCOME");
		assertTrue(ShadowLog.getLogsForTag("YTConnect").stream().anyMatch(l -> l.msg.startsWith("https://localhost:")));
		assertTrue(ShadowLog.getLogsForTag("YTConnect").stream().anyMatch(l -> l.msg.equals("200")));
		YtopApi.isBonusEnabled(req, "");
		assertTrue(ShadowLog.getLogsForTag("YtopApi").stream().anyMatch(l -> l.msg.contains("Request data is nothing")));
	}
}
