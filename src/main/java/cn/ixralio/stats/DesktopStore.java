/*
 * Serves a route-based request interface whose JSON documents are stored in app-private files,
 * falling back to bundled asset JSON until a document is first saved. request() picks a document
 * by route, loads it through read(), checks PUT/POST bodies per document, and saves through
 * write(), which replaces the whole file in one rename. The inbox-booking route appends parsed
 * messages as dataset rows and records a receipt per message id, so a message is booked at most
 * once. All of request() runs under one class-wide lock, and the static revisions cache lets
 * datasetRevision() skip parsing while the dataset file's timestamp and size are unchanged.
 */
package cn.ixralio.stats;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DesktopStore {
  /**
   * Lets the package-private constructor inject another asset source; the public constructor opens
   * the app's bundled assets.
   */
  interface AssetReader { InputStream open(String name) throws Exception; }
  private final Context context; private final AssetReader assets;
  /**
   * Keyed by absolute dataset path, each entry holds {lastModified, length, rev}; it is static, so
   * all instances share it, and write() drops the entry for the path it replaces.
   */
  private static final Map<String, long[]> revisions = new HashMap<>();
  private long datasetRevision() throws Exception {
    File path = file("dataset").getBaseFile();
    String key = path.getAbsolutePath(); long[] cached = revisions.get(key);
    // The cached rev is used only when the file exists, no .bak exists (AtomicFile.openRead would
    // restore it over the base file), and both timestamp and length match the values recorded when
    // rev was last parsed.
    if (path.exists() && !new File(key+".bak").exists() && cached != null && cached[0] == path.lastModified() && cached[1] == path.length()) return cached[2];
    // On a miss the whole dataset is parsed and a missing rev counts as 0; with no stored file the
    // bundled sample's rev is returned.
    long revision = read("dataset", asset("desktop/数据/订单管理/示例订单数据.json")).optLong("rev", 0);
    // Only a real file is cached, so a fallback rev is never tied to a path.
    if (path.exists()) revisions.put(key, new long[]{path.lastModified(), path.length(), revision}); else revisions.remove(key); return revision;
  }
  public DesktopStore(Context context) { this(context, name -> context.getApplicationContext().getAssets().open(name)); }
  DesktopStore(Context context, AssetReader assets) { this.context = context.getApplicationContext(); this.assets = assets; }
  private String asset(String name) throws Exception { try (InputStream input = assets.open(name); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
    byte[] buffer = new byte[8192]; int count; while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count); return output.toString("UTF-8"); }}
  private AtomicFile file(String name) { return new AtomicFile(new File(context.getFilesDir(), "zhihui-" + name + ".json")); }
  /**
   * Falls back only when neither the base file nor its .bak exists; a corrupt stored file throws
   * from the JSON parser instead of falling back.
   */
  private JSONObject read(String name, String fallback) throws Exception { AtomicFile file = file(name);
    if (!file.getBaseFile().exists() && !new File(file.getBaseFile()+".bak").exists()) return new JSONObject(fallback);
    try (InputStream input = file.openRead(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192]; int count; while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count); return new JSONObject(output.toString("UTF-8")); }}
  private void write(String name, JSONObject value) throws Exception {
    // Dropping the cache entry before writing makes the next datasetRevision() re-parse even if
    // the new file happens to keep the same timestamp and size.
    File target = file(name).getBaseFile(), pending = new File(target+".pending"); revisions.remove(target.getAbsolutePath());
    byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
    // If the write, sync or move fails, the finally block deletes the leftover .pending file and
    // the exception propagates with the target untouched.
    try { try (FileOutputStream output = new FileOutputStream(pending)) { output.write(bytes); output.getFD().sync(); }
    // 先写入并同步待写文件，再整体替换目标文件
    Files.move(pending.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); } finally { if (pending.exists()) pending.delete(); }}
  /**
   * body must be non-null even for GET because its length is checked first; the class lock
   * serializes every instance, covering each read-modify-write and the shared revisions map.
   */
  public JSONObject request(String route, String method, String body) throws Exception {
    synchronized (DesktopStore.class) {
    // The limit is 16*1024*1024 = 16,777,216 chars of the string, not UTF-8 bytes.
    if (body.length() > 16*1024*1024) throw new IllegalArgumentException("保存内容超过限制");
    if ("/api/inbox/book".equals(route)) {
      if (!"POST".equals(method)) throw new IllegalArgumentException("请确认后提交");
      // Also holds the WechatInbox class lock from reading the inbox until the booked ids are
      // removed.
      synchronized (WechatInbox.class) { JSONObject dataset = read("dataset", asset("desktop/数据/订单管理/示例订单数据.json")); JSONObject receipts = dataset.optJSONObject("inboxReceipts");
      if (receipts == null) receipts = new JSONObject(); JSONObject request = new JSONObject(body); JSONArray payload = request.getJSONArray("items"); JSONArray inbox = WechatInbox.read(context);
      JSONArray rows = dataset.getJSONArray("rows"); JSONArray headers = dataset.getJSONArray("headers"); if (payload.length() == 0 || payload.length() > 100) throw new IllegalArgumentException("每次请选择1至100条消息");
      HashSet<String> ids = new HashSet<>(); JSONArray declarers = read("declarers", asset("desktop/数据/系统配置/申报人配置.json")).getJSONArray("declarers"); int added = 0;
      for (int index = 0; index < payload.length(); index++) {
        // A repeated id anywhere in the batch rejects the whole request before anything is
        // written.
        JSONObject item = payload.getJSONObject(index); String id = item.getString("id"); if (!ids.add(id)) throw new IllegalArgumentException("重复的审核消息");
        // Ids already in inboxReceipts are skipped, making resubmission harmless; otherwise the
        // submitted text must equal the current inbox message exactly or the batch fails.
        if (receipts.has(id)) continue; JSONObject current = null; for (int i = 0; i < inbox.length(); i++) if (id.equals(inbox.getJSONObject(i).optString("id"))) current = inbox.getJSONObject(i); if (current == null || !current.getString("text").equals(item.getString("text"))) throw new IllegalStateException("消息已修改或删除，请重新核对");
        JSONArray valid = item.getJSONArray("rows"); if (valid.length() == 0) throw new IllegalArgumentException("没有有效解析结果");
        // Each row needs a finite positive total plus non-blank declarer and bet type; a missing
        // total becomes NaN and fails isFinite.
        for (int r = 0; r < valid.length(); r++) { JSONObject row = valid.getJSONObject(r); double amount = row.optDouble("订单总额", Double.NaN); if (!Double.isFinite(amount) || amount <= 0 || row.optString("申报人").trim().isEmpty() || row.optString("投注类型").trim().isEmpty()) throw new IllegalArgumentException("订单金额、玩法或申报人无效"); boolean declarer = false;
          // The declarer must match an enabled configured name exactly, untrimmed.
          for (int d = 0; d < declarers.length(); d++) { JSONObject configured = declarers.getJSONObject(d); if (configured.optBoolean("enabled") && row.getString("申报人").equals(configured.optString("name"))) declarer = true; } if (!declarer) throw new IllegalArgumentException("申报人已停用或删除，请重新核对"); JSONArray out = new JSONArray();
          // Rows are rebuilt in header order, the group-id column becomes "WX-" plus the message
          // id, and absent keys become empty strings; since rows only grow in memory, any later
          // exception discards the whole batch.
          for (int h = 0; h < headers.length(); h++) { String header = headers.getString(h); out.put("订单组ID".equals(header) ? "WX-"+id : row.opt(header) == null ? "" : row.opt(header)); } rows.put(out); }
        // Each receipt keeps the booking time in epoch millis and how many rows the message
        // produced.
        receipts.put(id, new JSONObject().put("time", System.currentTimeMillis()).put("count", valid.length())); added++; }
      // Checked after appending, so a batch that would push the total past 100,000 rows fails as a
      // whole.
      if (rows.length() > 100000) throw new IllegalArgumentException("订单数量超过限制");
      // Writes and bumps rev only when a new message was booked; a batch of already-received ids
      // leaves the file and rev unchanged.
      if (added > 0) write("dataset", dataset.put("inboxReceipts", receipts).put("rev", dataset.optLong("rev", 0)+1).put("updatedAt", Instant.now().toString()));
      boolean cleanup = false; // 清理失败时，已入账的消息由回执记录防止重复入账
      // Removes every submitted id, including skipped ones; a removal failure is swallowed and
      // reported as cleanup=false.
      try { WechatInbox.removeAll(context, ids); cleanup = true; } catch (Exception ignored) { }
      // Returns the bumped rev because the put above mutated dataset.
      return new JSONObject().put("added", added).put("cleanup", cleanup).put("rev", dataset.optLong("rev")); }}
    if ("/api/dataset/revision".equals(route) && "GET".equals(method)) return new JSONObject().put("rev", datasetRevision());
    String name; String fallback;
    switch (route) {
      case "/api/config/declarers": name="declarers"; fallback=asset("desktop/数据/系统配置/申报人配置.json"); break;
      case "/api/config/betting-types": name="betting"; fallback=asset("desktop/数据/系统配置/投注类型配置.json"); break;
      // Default routes return the bundled asset for any method, ignoring storage and the body.
      case "/api/config/betting-types/default": return new JSONObject(asset("desktop/数据/系统配置/投注类型配置.json"));
      case "/api/config/settings": name="settings"; fallback=asset("desktop/数据/系统配置/系统设置.json"); break;
      case "/api/replace-presets": name="rules"; fallback=asset("default-rules.json"); break;
      case "/api/replace-presets/defaults": return new JSONObject(asset("default-rules.json"));
      case "/api/dataset": case "/api/save-order-dataset": name="dataset"; fallback=asset("desktop/数据/订单管理/示例订单数据.json"); break;
      case "/api/save-pending-queue": name="pending"; fallback="{\"rows\":[]}"; break;
      case "/api/lottery/history": name="lottery"; fallback="{\"history\":{},\"current\":{}}"; break;
      default: throw new IllegalArgumentException("手机端尚未接入该接口："+route);
    }
    JSONObject stored = read(name, fallback);
    // A rules document whose singleZodiacRulesVersion is not 241, including one without the field
    // (read as 0), is migrated on any method before the request is served.
    if ("rules".equals(name) && stored.optInt("singleZodiacRulesVersion") != 241) {
      JSONArray rules = stored.optJSONArray("rows");
      if (rules != null) for (int index = 0; index < rules.length(); index++) {
        JSONArray row = rules.optJSONArray(index); if (row == null) continue;
        String source = row.optString(0), target = row.optString(1);
        // Matching rows get their target rewritten in place.
        if (("一肖".equals(source) || "1肖".equals(source) || "一肖中".equals(source)) && ("平特一肖".equals(target) || "平特1肖".equals(target))) { row.put(1, "特肖"); }
      }
      // A pre-migration copy is made once; an existing backup is never overwritten, and nothing is
      // copied while rules still come from the asset.
      File rulesFile = file("rules").getBaseFile(), backup = new File(rulesFile+".before-rules241"); if (rulesFile.exists() && !backup.exists()) Files.copy(rulesFile.toPath(), backup.toPath());
      // Saving the marker means each stored file migrates only once.
      stored.put("singleZodiacRulesVersion", 241); write("rules", stored);
    }
    // Only GET returns without saving; PUT and POST both replace the whole document.
    if ("GET".equals(method)) return stored; if (!"PUT".equals(method) && !"POST".equals(method)) throw new IllegalArgumentException("不支持的保存方法");
    JSONObject next = new JSONObject(body);
    // getJSONArray throws when rows is missing, rejecting the body; forcing the marker keeps saved
    // rules from re-running the migration.
    if ("rules".equals(name)) { next.getJSONArray("rows"); next.put("singleZodiacRulesVersion", 241); next.put("updatedAt", Instant.now().toString()); }
    if ("dataset".equals(name)) {
      JSONArray headers = next.getJSONArray("headers"), rows = next.getJSONArray("rows"); if (headers.length()==0 || rows.length()>100000) throw new IllegalArgumentException("订单结构或数量无效");
      // The client must echo the stored rev: stored rev 7 accepts only rev 7 and saves 8, while a
      // stale client gets IllegalStateException.
      if (!next.has("rev") || next.optLong("rev", -1) != stored.optLong("rev", 0)) throw new IllegalStateException("订单已变化，请重新加载后保存");
      // When receipts are stored they replace whatever the client sent, so a full-dataset save
      // keeps the booking receipts.
      next.put("rev", stored.optLong("rev", 0)+1).put("updatedAt", Instant.now().toString()); if (stored.has("inboxReceipts")) next.put("inboxReceipts", stored.getJSONObject("inboxReceipts"));
    }
    if ("betting".equals(name)) {
      JSONArray templates = next.getJSONArray("templates"); if (templates.length()<1) throw new IllegalArgumentException("至少保留一个模板");
      for (int t = 0; t < templates.length(); t++) {
        JSONObject template = templates.getJSONObject(t);
        if (template.getString("name").trim().isEmpty()) throw new IllegalArgumentException("模板名称不能为空");
        JSONObject types = template.getJSONObject("types"); Iterator<String> keys = types.keys();
        // odds and rebate may be null or blank; otherwise they must parse to finite non-negative
        // numbers with rebate at most 100, e.g. "12.5" passes and "150" fails, and non-numeric
        // text throws NumberFormatException.
        while (keys.hasNext()) { JSONObject item = types.getJSONObject(keys.next()); for (String field : new String[]{"odds","rebate"}) if (!item.isNull(field)) { String raw = item.optString(field, "").trim(); if (!raw.isEmpty()) { double value = Double.parseDouble(raw); if (!Double.isFinite(value) || value < 0 || "rebate".equals(field) && value > 100) throw new IllegalArgumentException("赔率或返水比例无效"); } } }
      }
    }
    // The returned object includes any rev, updatedAt and marker set above.
    write(name, next); return next;
    }
  }
}
