package com.mellelio.xplayer;

import static com.mellelio.xplayer.QrLoginKeepAliveService.buildCookieHeader;
import static com.mellelio.xplayer.QrLoginKeepAliveService.decodeUrlValue;
import static com.mellelio.xplayer.QrLoginKeepAliveService.extractMusicUCookie;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CookieHelpersTest {

  @Test
  public void buildCookieHeaderTakesEachForm() throws Exception {
    assertEquals("MUSIC_U=a b; os=pc", buildCookieHeader(" MUSIC_U=a%20b; os=pc "));
    assertEquals("MUSIC_U=abc; __csrf=x", buildCookieHeader(
        new JSONArray("[\"MUSIC_U=abc; Path=/; HttpOnly\", \"__csrf=x;Max-Age=1\", \" \"]")));
    assertEquals("MUSIC_U=a/b; os=pc", buildCookieHeader(new JSONArray(
        "[{\"name\":\"MUSIC_U\",\"value\":\"a%2Fb\"}, {\"key\":\"os\",\"val\":\"pc\"}, {\"name\":\"x\"}]")));
  }

  @Test
  public void buildCookieHeaderGivesNullForNothingUsable() throws Exception {
    assertNull(buildCookieHeader(null));
    assertNull(buildCookieHeader(JSONObject.NULL));
    assertNull(buildCookieHeader("   "));
    assertNull(buildCookieHeader(new JSONArray("[\";Path=/\", {\"name\":\"\",\"value\":\"v\"}]")));
  }

  @Test
  public void extractMusicUFromHeaderOrBareToken() {
    assertEquals("tok=1", extractMusicUCookie("os=pc; MUSIC_U=tok%253D1; __csrf=x"));
    assertEquals("0123456789abcdefghijk", extractMusicUCookie(" 0123456789abcdefghijk "));
    assertNull(extractMusicUCookie("short"));
    assertNull(extractMusicUCookie("os=pc; __csrf=x"));
    assertNull(extractMusicUCookie(" "));
  }

  @Test
  public void decodeUrlValueDecodesOnlyWithPercentAndKeepsMalformedEscapes() {
    assertEquals("a b!", decodeUrlValue("a+b%21"));
    assertEquals("a+b", decodeUrlValue("a+b"));
    assertEquals("100%", decodeUrlValue("100%"));
  }
}
