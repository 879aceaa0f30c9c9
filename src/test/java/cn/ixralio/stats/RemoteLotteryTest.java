/*
 * Tests RemoteLottery's routing against a fake fetcher that records each URL and returns canned
 * JSON or throws IOException. It covers fallback from the first source to the second, numbers
 * turned into two-digit strings, the next period, and the all-regions call reporting a failed
 * region. Bad paths and paging must be refused before any fetch. The shared asked list records
 * outgoing URLs in order.
 */
package cn.ixralio.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteLotteryTest {
    private final List<String> asked = new ArrayList<>();

    /** The first source answers only for XAM; the second answers for every type but 2 (老澳门). */
    private final RemoteLottery lottery = new RemoteLottery(url -> {
        asked.add(url);
        // The first source's open_code holds an empty entry between commas.
        if (url.contains("cai_type=XAM"))
            return new JSONObject("{\"result\":true,\"data\":{\"open_code\":\"1,12,,3\",\"kithe\":\"2026125\",\"open_date\":\"d\",\"next_open_date\":\"n\",\"next_open_time\":\"21:30\"}}");
        // Any type but 2 gets an answer from the second source, so 老澳门 fails on both sources.
        if (url.contains("lastLotteryRecord") && !url.endsWith("lotteryType=2"))
            return new JSONObject("{\"code\":10000,\"data\":{\"originalDataList\":[1,2,3,4,5,6,17,8],\"period\":\"125\",\"lotteryTime\":\"t\",\"nextLotteryTime\":\"n\"}}");
        throw new IOException("offline");
    });

    @Test
    public void regionFallsBackToTheSecondSource() throws Exception {
        JSONObject data = lottery.request("/api/lottery?region=香港").getJSONObject("data");
        // Only the first seven of the eight values are kept, each padded to two digits.
        assertEquals("[\"01\",\"02\",\"03\",\"04\",\"05\",\"06\",\"17\"]", data.getJSONArray("numbers").toString());
        // Period 125 gives nextPeriod 126.
        assertEquals("126", data.getString("nextPeriod"));
        // Hong Kong asks the first source with cai_type=HK, which throws, then falls back to the
        // second source with lotteryType=1.
        assertTrue(asked.get(0).startsWith("https://hk652.com/api/current?cai_type=HK"));
        assertTrue(asked.get(1).endsWith("lotteryType=1"));
        JSONObject first = lottery.request("/api/lottery").getJSONObject("data");
        // "1,12,,3" drops the empty entry and pads the rest: 01, 12, 03.
        assertEquals("[\"01\",\"12\",\"03\"]", first.getJSONArray("numbers").toString());
        // next_open_date and next_open_time are joined with a space.
        assertEquals("n 21:30", first.getString("nextLotteryTime"));
    }

    @Test
    public void allReportsAFailedRegionBesideTheOthers() throws Exception {
        JSONObject all = lottery.request("/api/lottery/all");
        assertTrue(all.getBoolean("success"));
        assertTrue(all.getJSONObject("data").has("澳门"));
        assertTrue(all.getJSONObject("data").has("香港"));
        // The failed region is missing from data and listed under errors, while success stays
        // true.
        assertFalse(all.getJSONObject("data").has("老澳门"));
        assertEquals("开奖数据源暂不可用", all.getJSONObject("errors").getString("老澳门"));
    }

    @Test
    public void unknownPathsAndBadPagingAreRefused() throws Exception {
        assertRefused("/api/other", "未接入的开奖接口");
        assertRefused("@evil.example/api/lottery", "无效接口");
        assertRefused("/api/lottery?region=台湾", "未知区域");
        assertRefused("/api/lottery/hk853/history?page=0", "无效分页");
        assertRefused("/api/lottery/hk853/history?limit=1001", "无效分页");
        assertRefused("/api/lottery/hk853/history?cai_type=hk", "无效区域");
        // All six refusals happen before the fetcher is called.
        assertTrue(asked.isEmpty());
        // The offline IOException is ignored; only the built URL matters, with page and limit
        // passed on and a v parameter added.
        try { lottery.request("/api/lottery/hk853/history?cai_type=LAM&page=2&limit=50"); } catch (IOException offline) { }
        assertEquals("https://hk652.com/api/history?cai_type=LAM&page=2&limit=50&v=1.0.5", asked.get(0));
    }

    /**
     * Fails with the path if request returns normally; otherwise the exception text must match
     * exactly.
     */
    private void assertRefused(String path, String message) throws Exception {
        try {
            lottery.request(path);
            fail(path);
        } catch (IllegalArgumentException expected) {
            assertEquals(message, expected.getMessage());
        }
    }
}
