/*
 * Answers a fixed set of relative lottery API paths by fetching remote JSON through a Transport
 * and reshaping it into success/data objects. request checks the host, then dispatches on the
 * path. hk builds first-source URLs and returns their raw JSON, while region tries that source's
 * current draw and falls back to a second source if it fails or returns unusable data. In both
 * cases numbers are padded to two digits and the next period is derived. The default transport is
 * an HTTPS GET with timeouts, no redirects and a 2 MiB body cap; another Transport can be passed
 * to the second constructor.
 */
package cn.ixralio.stats;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Freezes the desktop lottery response shapes behind an allowlisted Android API. */
final class RemoteLottery {
    /**
     * Takes a full URL and returns the parsed JSON body, or throws.
     */
    interface Transport { JSONObject get(String url) throws Exception; }

    private final Transport transport;

    RemoteLottery() { this(RemoteLottery::download); }

    RemoteLottery(Transport transport) { this.transport = transport; }

    JSONObject request(String relative) throws Exception {
        // A fixed host is prefixed only so Uri can parse the path and query; a relative value that
        // changes the authority, such as one starting with "@", gives a different host and is
        // rejected.
        Uri uri = Uri.parse("https://desktop.local" + relative);
        if (!"desktop.local".equals(uri.getHost())) throw new IllegalArgumentException("无效接口");
        switch (uri.getPath()) {
            case "/api/lottery": return region(query(uri, "region", "澳门"));
            // Current draw for the requested type; page and limit are fixed here because hk
            // ignores them when history is false.
            case "/api/lottery/hk853": return hk(query(uri, "cai_type", "XAM"), false, "1", "100");
            case "/api/lottery/hk853/history": return hk(query(uri, "cai_type", "HK"), true,
                    query(uri, "page", "1"), query(uri, "limit", "100"));
            // Queries the three regions one after another; a failure in one region goes into
            // errors, and success is true when at least one region returned data.
            case "/api/lottery/all": {
                JSONObject data = new JSONObject(), errors = new JSONObject();
                for (String region : new String[]{"澳门", "香港", "老澳门"}) {
                    try {
                        JSONObject item = region(region);
                        if (item.optBoolean("success")) data.put(region, item.getJSONObject("data"));
                        else errors.put(region, item.optString("error", "开奖查询失败"));
                    } catch (Exception e) { errors.put(region, "开奖数据源暂不可用"); }
                }
                return new JSONObject().put("success", data.length() > 0).put("data", data).put("errors", errors);
            }
            default: throw new IllegalArgumentException("未接入的开奖接口");
        }
    }

    private String query(Uri uri, String name, String fallback) {
        String value = uri.getQueryParameter(name);
        return value == null || value.isEmpty() ? fallback : value;
    }

    private JSONObject hk(String type, boolean history, String page, String limit) throws Exception {
        // Only three type codes are accepted. A non-numeric page or limit throws
        // NumberFormatException, and a history page outside 1–10000 or a limit outside 1–1000 is
        // rejected.
        if (!type.equals("HK") && !type.equals("LAM") && !type.equals("XAM")) throw new IllegalArgumentException("无效区域");
        StringBuilder url = new StringBuilder("https://hk652.com/api/").append(history ? "history" : "current")
                .append("?cai_type=").append(type);
        if (history) {
            int p = Integer.parseInt(page), l = Integer.parseInt(limit);
            if (p < 1 || p > 10000 || l < 1 || l > 1000) throw new IllegalArgumentException("无效分页");
            url.append("&page=").append(p).append("&limit=").append(l);
        }
        // Returns the remote JSON unchanged; only region reshapes it.
        return transport.get(url.append("&v=1.0.5").toString());
    }

    private JSONObject region(String region) throws Exception {
        String cai; int type;
        // Each region name maps to the first source's type code and the second source's numeric
        // lottery type.
        switch (region) {
            case "香港": cai = "HK"; type = 1; break;
            case "老澳门": cai = "LAM"; type = 2; break;
            case "澳门": cai = "XAM"; type = 5; break;
            default: throw new IllegalArgumentException("未知区域");
        }
        try {
            JSONObject remote = hk(cai, false, "1", "100");
            // The first source is used only when result is true and data is an object; "3,12, 7"
            // becomes ["03","12","07"], and blank pieces are dropped.
            if (remote.optBoolean("result") && remote.optJSONObject("data") != null) {
                JSONObject source = remote.getJSONObject("data");
                JSONArray numbers = new JSONArray();
                for (String number : source.optString("open_code").split(","))
                    if (!number.trim().isEmpty()) numbers.put(pad(number.trim()));
                return success(numbers, source.optString("kithe"), source.optString("open_date"),
                        (source.optString("next_open_date") + " " + source.optString("next_open_time")).trim());
            }
        } catch (Exception ignored) {
            // Use the second source below.
        }
        JSONObject fallback = transport.get("https://a6tkapi1.com/gallerynew/h5/index/lastLotteryRecord?lotteryType=" + type);
        JSONObject data = fallback.optJSONObject("data");
        // An unusable second-source reply gives a failure object rather than an exception; it must
        // carry code 10000 and an originalDataList array.
        if (fallback.optInt("code") != 10000 || data == null || data.optJSONArray("originalDataList") == null)
            return new JSONObject().put("success", false).put("error", "数据源未返回有效开奖结果");
        JSONArray raw = data.getJSONArray("originalDataList"), numbers = new JSONArray();
        // Takes at most the first seven entries, each padded.
        for (int i = 0; i < Math.min(7, raw.length()); i++) numbers.put(pad(raw.get(i).toString()));
        return success(numbers, data.optString("period"), data.optString("lotteryTime"), data.optString("nextLotteryTime"));
    }

    /**
     * Only one-character values are padded: "7" becomes "07", while "" and "123" stay unchanged.
     */
    private String pad(String value) { return value.length() == 1 ? "0" + value : value; }

    private JSONObject success(JSONArray numbers, String period, String time, String next) throws Exception {
        String nextPeriod = "";
        // A numeric period gives the next one, for example "150" gives "151"; a non-numeric or
        // empty period leaves nextPeriod as "".
        try { nextPeriod = Long.toString(Long.parseLong(period) + 1L); } catch (NumberFormatException ignored) { }
        return new JSONObject()
                .put("success", true)
                .put("data", new JSONObject().put("numbers", numbers).put("period", period)
                        .put("lotteryTime", time).put("nextPeriod", nextPeriod).put("nextLotteryTime", next));
    }

    private static JSONObject download(String address) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            // Redirects are not followed, so a 3xx reply fails the status check below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json, text/plain, */*");
            connection.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
            // The first source's host also gets Referer and Origin headers.
            if ("hk652.com".equals(connection.getURL().getHost())) {
                connection.setRequestProperty("Referer", "https://hk652.com/");
                connection.setRequestProperty("Origin", "https://hk652.com");
            }
            int status = connection.getResponseCode();
            if (status != 200) throw new IOException("开奖数据源 HTTP " + status);
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The total is checked before each write, so a body longer than 2,097,152
                    // bytes throws.
                    if (output.size() + read > 2 * 1024 * 1024) throw new IOException("开奖响应超过限制");
                    output.write(buffer, 0, read);
                }
                // A body that is not a JSON object throws a JSONException.
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally { connection.disconnect(); }
    }
}
