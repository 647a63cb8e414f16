/*
 * Stand-in for the app's HTTP server: the "/mlearning/RsSrvAction!X.action" endpoints that the
 * app's api classes call (exams, coursewares, users, coins, news), plus getGiftById, getNewsReplyList and the files it hands out.
 * JDK HttpServer on 127.0.0.1 (free port), state in memory, seeded from seed.json beside this class.
 * Seed user: login name "demo", password "demo123" (userId 1, mobile 13800000001).
 * SMS codes are not sent anywhere: they are logged (java.util.logging, logger com.valteza.stubserver.StubServer)
 * as "SMS code for <mobile> type <type>: <code>".
 * The exam and courseware categories share one tree, because getCategoryString serves both.
 */
package com.valteza.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class StubServer {
	private static final Logger LOG = Logger.getLogger(StubServer.class.getName());
	private static final String ACTION_PREFIX = "/mlearning/RsSrvAction!";
	private static final int DEFAULT_PAGESIZE = 10;

	private final Gson gson = new Gson();
	private final Random random = new Random();
	private final HttpServer server;
	private final ExecutorService executor;
	private final String host;
	private final Seed seed;
	/** Served files by path: courseware media, the app apk, uploaded faces, generated pictures. */
	private final Map<String, byte[]> files = new HashMap<>();

	private final List<Attempt> attempts = new ArrayList<>();
	private final Map<String, Long> paperCollects = new LinkedHashMap<>();
	private final Map<Integer, LinkedHashSet<Integer>> resCollects = new HashMap<>();
	private final Map<Integer, LinkedHashSet<Integer>> downloads = new HashMap<>();
	private final List<Comment> comments = new ArrayList<>();
	private final List<Feedback> feedbacks = new ArrayList<>();
	private final List<JsonObject> behaviours = new ArrayList<>();
	private final List<Reply> replies = new ArrayList<>();
	private final Map<String, String> secretKeys = new HashMap<>();
	private final Map<String, String> smsCodes = new HashMap<>();
	private int nextId = 1000;
	private long lastTime;

	private StubServer() throws IOException {
		try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
			if (in == null)
				throw new IOException("seed.json not found on the class path");
			seed = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
		}
		for (Paper p : seed.papers)
			p.topics.sort(Comparator.comparingInt(t -> t.type));
		for (Courseware c : seed.coursewares)
			files.put(fileUrl(c), "epub".equals(c.suffix) ? Media.epub(c.name, c.memo) : Media.mp4());
		files.put(apkPath(), Media.apk());
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::exchange);
		host = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public static StubServer start() {
		try {
			StubServer s = new StubServer();
			s.server.start();
			LOG.info("stub server at " + s.host);
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String getHost() {
		return host;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	// ---------------------------------------------------------------- HTTP

	private void exchange(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body;
			String type;
			if (path.startsWith(ACTION_PREFIX) && path.endsWith(".action")) {
				Map<String, String> p = new HashMap<>();
				parseForm(ex.getRequestURI().getRawQuery(), p);
				try (InputStream in = ex.getRequestBody()) {
					parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
				}
				String action = path.substring(ACTION_PREFIX.length(), path.length() - ".action".length());
				JsonObject reply;
				try {
					reply = handle(action, p);
				} catch (RuntimeException e) {
					LOG.warning(action + ": " + e);
					reply = fail(99, "server error: " + e);
				}
				body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
				type = "application/json; charset=UTF-8";
			} else {
				body = file(path);
				if (body == null) {
					ex.sendResponseHeaders(404, -1);
					return;
				}
				type = contentType(path);
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
		} finally {
			ex.close();
		}
	}

	private static void parseForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private synchronized byte[] file(String path) {
		byte[] b = files.get(path);
		if (b == null && path.startsWith("/files/img/") && path.endsWith(".png")) {
			b = Media.png(path);
			files.put(path, b);
		}
		return b;
	}

	private static String contentType(String path) {
		String ext = path.substring(path.lastIndexOf('.') + 1);
		switch (ext) {
		case "png": return "image/png";
		case "jpg": return "image/jpeg";
		case "mp4": return "video/mp4";
		case "epub": return "application/epub+zip";
		case "apk": return "application/vnd.android.package-archive";
		default: return "application/octet-stream";
		}
	}

	// ---------------------------------------------------------------- endpoints

	private synchronized JsonObject handle(String action, Map<String, String> p) {
		switch (action) {
		// ----- exams
		case "getCategoryString": {
			int parentId = i(p, "parentId", 0);
			return all(ok(), filter(seed.categories, c -> c.parentId == parentId), this::categoryJson);
		}
		case "getExamByEduCurriculaPage": {
			Set<Integer> cats = subtree(i(p, "examinationPaperData.eduCurriculaId", 0));
			return page(ok(), filter(seed.papers, x -> cats.contains(x.categoryId)), p, "pager.",
					x -> paperJson(x, x.topics));
		}
		case "getExamPaperByIdAndNum": {
			Paper x = paper(i(p, "refFileData.examinationPaperId", 0), i(p, "refFileData.examinationPaperNum", 0));
			return x == null ? fail(1, "no such paper") : o(ok(), "info", paperJson(x, x.topics));
		}
		case "submitExamRecording":
			return submitExam(p);
		case "answerAnalyze": {
			Attempt t = attempt(p, "recordingData.");
			if (t == null)
				return failList("no such attempt");
			JsonArray data = new JsonArray();
			for (Topic q : paper(t.paperId, t.paperNum).topics)
				data.add(o(new JsonObject(), "topicManageId", q.id, "answer", t.answers.get(q.id), "rightAnswers", normalize(q.right)));
			return o(ok(), "data", data);
		}
		case "examinationResult": {
			Attempt t = attempt(p, "recordingData.");
			return t == null ? fail(1, "no such attempt")
					: o(ok(), "counter", t.counter, "score", t.score, "scorePercent", t.scorePercent, "createTime", time(t.time));
		}
		case "examinationHistory": {
			int uid = i(p, "recordingData.userId", -1);
			if (user(uid) == null)
				return failList("unknown user");
			List<Attempt> list = filter(attempts, t -> t.userId == uid);
			Collections.reverse(list);
			return page(ok(), list, p, "pager.", t -> attemptJson(t, paper(t.paperId, t.paperNum).topics));
		}
		case "deleteUserExamAnswerRecodeing": {
			Attempt t = attempt(p, "recordingData.");
			if (t == null || i(p, "recordingData.counter", 0) <= 0)
				return fail(1, "no such attempt");
			attempts.remove(t);
			return ok();
		}
		case "topicErrorList": {
			int uid = i(p, "recordingData.userId", -1);
			if (user(uid) == null)
				return failList("unknown user");
			Map<String, Attempt> latest = new LinkedHashMap<>();
			for (Attempt t : attempts)
				if (t.userId == uid) {
					latest.remove(t.paperId + ":" + t.paperNum);
					latest.put(t.paperId + ":" + t.paperNum, t);
				}
			List<JsonObject> items = new ArrayList<>();
			for (Attempt t : latest.values()) {
				List<Topic> wrong = filter(paper(t.paperId, t.paperNum).topics, q -> !isRight(q, t.answers.get(q.id)));
				if (!wrong.isEmpty())
					items.add(0, attemptJson(t, wrong));
			}
			return page(ok(), items, p, "pager.", x -> x);
		}
		case "examinationPaperCollect":
		case "cancelExaminationPaperCollect": {
			int uid = i(p, "examPapercollectData.userId", -1);
			Paper x = paper(i(p, "examPapercollectData.examinationPaperId", 0), i(p, "examPapercollectData.examinationPaperNum", 0));
			if (user(uid) == null || x == null)
				return fail(1, "unknown user or paper");
			String key = uid + ":" + x.id + ":" + x.num;
			if (action.startsWith("cancel"))
				paperCollects.remove(key);
			else if (!paperCollects.containsKey(key))
				paperCollects.put(key, now());
			return ok();
		}
		case "queryExaminationPaperCollectList": {
			int uid = i(p, "examPapercollectData.userId", -1);
			if (user(uid) == null)
				return failList("unknown user");
			List<JsonObject> items = new ArrayList<>();
			for (Map.Entry<String, Long> e : paperCollects.entrySet()) {
				String[] k = e.getKey().split(":");
				if (Integer.parseInt(k[0]) == uid) {
					Paper x = paper(Integer.parseInt(k[1]), Integer.parseInt(k[2]));
					items.add(0, o(paperJson(x, x.topics), "createTime", time(e.getValue())));
				}
			}
			return page(ok(), items, p, "pager.", x -> x);
		}
		case "getExamDenseRank":
			return denseRank(p);
		// ----- resources
		case "getCoursewareByCurId": {
			Set<Integer> cats = subtree(i(p, "queryInfo.curriculaId", 0));
			return page(ok(), filter(ofType(p, "queryInfo.sourceType"), c -> cats.contains(c.categoryId)), p, "Pager.", this::resJson);
		}
		case "getCoursewareById1": {
			Courseware c = courseware(i(p, "queryInfo.id", 0));
			return c == null ? failList("no such courseware") : all(ok(), Collections.singletonList(c), this::resJson);
		}
		case "getCoursewareChoice":
			return page(ok(), filter(ofType(p, "queryInfo.sourceType"), c -> c.choice), p, "Pager.", this::resJson);
		case "getCoursewareSort": {
			List<Courseware> list = ofType(p, "queryInfo.sourceType");
			list.sort(Comparator.comparingLong((Courseware c) -> c.createTime).reversed());
			return page(ok(), list, p, "Pager.", this::resJson);
		}
		case "getHotEduCurricula": {
			Map<Integer, Integer> sum = new HashMap<>();
			for (Courseware c : ofType(p, "info.sourceType"))
				sum.merge(c.categoryId, c.downloadCount, Integer::sum);
			List<Category> list = filter(seed.categories, c -> sum.containsKey(c.id));
			list.sort(Comparator.comparingInt((Category c) -> sum.get(c.id)).reversed());
			return all(ok(), top(list, i(p, "count", DEFAULT_PAGESIZE)), this::categoryJson);
		}
		case "getHotWare": {
			List<Courseware> list = ofType(p, "info.sourceType");
			list.sort(Comparator.comparingInt((Courseware c) -> c.downloadCount).reversed());
			return all(ok(), top(list, i(p, "count", DEFAULT_PAGESIZE)), this::resJson);
		}
		case "getCoursewareByName": {
			String key = lower(p.get("queryInfo.name"));
			return page(ok(), filter(ofType(p, "queryInfo.sourceType"), c -> lower(c.name).contains(key)), p, "Pager.", this::resJson);
		}
		case "getDownloadPath": {
			Courseware c = courseware(i(p, "queryInfo.id", 0));
			return c == null ? fail(1, "no such courseware") : o(ok(), "url", host + fileUrl(c));
		}
		case "getDownloadPathByEduId": {
			Set<Integer> cats = subtree(i(p, "id", 0));
			return all(ok(), filter(seed.coursewares, c -> cats.contains(c.categoryId)),
					c -> o(ok(), "url", host + fileUrl(c)));
		}
		case "getRecordDown": {
			int uid = i(p, "authUserData.id", -1);
			Courseware c = courseware(i(p, "queryInfo.id", 0));
			if (user(uid) == null || c == null)
				return fail(1, "unknown user or courseware");
			c.downloadCount++;
			LinkedHashSet<Integer> set = downloads.computeIfAbsent(uid, k -> new LinkedHashSet<>());
			set.remove(c.id);
			set.add(c.id);
			return ok();
		}
		case "getCourseHistoryByUserId":
			return courseHistory(p);
		case "saveAuthUserLove":
		case "delUserLove": {
			int uid = i(p, "authUserData.id", -1);
			Courseware c = courseware(i(p, "queryInfo.id", 0));
			if (user(uid) == null || c == null)
				return fail(1, "unknown user or courseware");
			LinkedHashSet<Integer> set = resCollects.computeIfAbsent(uid, k -> new LinkedHashSet<>());
			if (action.startsWith("del"))
				set.remove(c.id);
			else
				set.add(c.id);
			return ok();
		}
		case "getCoursewareByUserId": {
			int uid = i(p, "queryInfo.authUserId", -1);
			if (user(uid) == null)
				return failList("unknown user");
			return page(ok(), newestFirst(resCollects.get(uid)), p, "Pager.", id -> resJson(courseware(id)));
		}
		case "saveUserEvaluationInfo": {
			Courseware c = courseware(i(p, "evaInfo.coursewareId", 0));
			String content = p.get("evaInfo.content");
			if (c == null || blank(content))
				return fail(1, "unknown courseware or empty content");
			User u = user(i(p, "evaInfo.appraiser.id", -1));
			comments.add(new Comment(c.id, u == null ? -1 : u.id, content, i(p, "evaInfo.score", 0), now()));
			return ok();
		}
		case "getUserEvaluationInfo": {
			int resId = i(p, "evaInfo.coursewareId", 0);
			List<Comment> list = filter(comments, c -> c.resId == resId);
			Collections.reverse(list);
			return page(ok(), list, p, "Pager.", c -> {
				User u = user(c.userId);
				return o(new JsonObject(), "content", c.content, "score", c.score, "userName", u == null ? "匿名" : displayName(u),
						"userPic", u == null ? host + "/files/img/anonymous.png" : picUrl(u), "createTime", time(c.time));
			});
		}
		case "getCoursewareWatch": {
			int uid = i(p, "id", -1);
			if (user(uid) == null)
				return failList("unknown user");
			LinkedHashSet<Integer> watched = new LinkedHashSet<>();
			for (JsonObject b : behaviours)
				if (uid == intOf(b, "userId") && "COURSEWARE_WATCH".equals(strOf(b, "behavior"))) {
					Courseware c = courseware(parseInt(strOf(b, "content"), 0));
					if (c != null) {
						watched.remove(c.id);
						watched.add(c.id);
					}
				}
			return page(ok(), newestFirst(watched), p, "Pager.", id -> resJson(courseware(id)));
		}
		// ----- users
		case "login": {
			User u = userByName(p.get("authUserData.loginName"));
			if (u == null || !u.password.equals(p.get("authUserData.password")))
				return o(fail(1, "wrong login name or password"), "resultString", "fail");
			return o(ok(), "resultString", "success", "userId", String.valueOf(u.id), "totalIntegral", u.totalIntegral,
					"sessionId", UUID.randomUUID().toString(), "servicePhone", seed.servicePhone);
		}
		case "getSecretKey": {
			JsonObject j = json(p.get("jsonStr"));
			String mobile = strOf(j, "mobile");
			if (blank(mobile))
				return fail(1, "no mobile");
			String key = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
			secretKeys.put(mobile, key);
			return o(ok(), "secretKey", key);
		}
		case "sendSmsValidation": {
			JsonObject j = json(p.get("jsonStr"));
			String mobile = strOf(j, "mobile");
			int type = i(p, "smsData.type", 0);
			if (blank(mobile) || !secretKeys.containsKey(mobile) || !secretKeys.get(mobile).equals(strOf(j, "secretKey")))
				return fail(1, "bad secret key");
			if (type != 1 && type != 2)
				return fail(2, "bad type");
			String code = String.format("%06d", random.nextInt(1000000));
			smsCodes.put(mobile + ":" + type, code);
			LOG.info("SMS code for " + mobile + " type " + type + ": " + code);
			return ok();
		}
		case "register": {
			String name = p.get("authUserData.loginName"), mobile = p.get("authUserData.mobile");
			if (blank(name) || blank(p.get("authUserData.password")))
				return o(fail(1, "login name and password required"), "resultString", "fail");
			if (userByName(name) != null)
				return o(fail(2, "login name taken"), "resultString", "fail");
			if (!useCode(mobile, 1, p.get("smsData.code")))
				return o(fail(3, "wrong SMS code"), "resultString", "fail");
			User u = new User();
			u.id = seed.users.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
			u.loginName = name;
			u.password = p.get("authUserData.password");
			u.mobile = mobile;
			u.name = p.get("authUserData.name");
			u.email = p.get("authUserData.email");
			u.studyTime = "0";
			seed.users.add(u);
			return o(ok(), "resultString", "success");
		}
		case "checkLoginName":
			return userByName(p.get("authUserData.loginName")) == null ? ok() : fail(1, "login name taken");
		case "resetPassword": {
			User u = userByName(p.get("authUserData.loginName"));
			String pw = p.get("authUserData.password");
			if (u == null || blank(pw))
				return fail(1, "unknown login name or empty password");
			if (!useCode(u.mobile, 2, p.get("smsData.code")))
				return fail(2, "wrong SMS code");
			u.password = pw;
			return ok();
		}
		case "getAuthUserInfo": {
			User u = user(i(p, "authUserData.id", -1));
			return u == null ? fail(1, "unknown user") : o(userJson(u), "resultCode", 0);
		}
		case "updateAuthUser": {
			User u = user(i(p, "authUserData.id", -1));
			if (u == null)
				return fail(1, "unknown user");
			if (p.get("authUserData.loginName") != null)
				u.loginName = p.get("authUserData.loginName");
			if (p.get("authUserData.name") != null)
				u.name = p.get("authUserData.name");
			if (p.get("authUserData.mobile") != null)
				u.mobile = p.get("authUserData.mobile");
			if (p.get("authUserData.email") != null)
				u.email = p.get("authUserData.email");
			int sex = i(p, "authUserData.sex", 0);
			if (sex == 1 || sex == 2)
				u.sex = sex;
			return ok();
		}
		case "uploadUserPic": {
			User u = user(i(p, "authUserData.id", -1));
			byte[] img;
			try {
				img = Base64.getMimeDecoder().decode(p.getOrDefault("faceData", "").replace(' ', '+'));
			} catch (IllegalArgumentException e) {
				return fail(2, "faceData is not Base64");
			}
			if (u == null || img.length == 0)
				return fail(1, "unknown user or empty picture");
			u.picUrl = "/files/face/" + u.id + "-" + (nextId++) + ".jpg";
			files.put(u.picUrl, img);
			return o(ok(), "picUrl", host + u.picUrl);
		}
		case "saveSuggestion": {
			String content = p.get("suggestionData.content");
			if (blank(content))
				return fail(1, "empty feedback");
			User u = user(i(p, "suggestionData.userId", -1));
			feedbacks.add(new Feedback(nextId++, u == null ? -1 : u.id, content, p.get("suggestionData.contact"), now()));
			return ok();
		}
		case "getSuggestionList": {
			int uid = i(p, "suggestionData.userId", -1);
			if (user(uid) == null)
				return failList("unknown user");
			List<Feedback> list = filter(feedbacks, f -> f.userId == uid);
			Collections.reverse(list);
			return page(ok(), list, p, "pager.", f -> o(new JsonObject(), "id", f.id, "content", f.content,
					"contact", f.contact, "createTime", time(f.time)));
		}
		case "getAuthUserList":
			return page(ok(), seed.users, p, "pager.", this::userJson);
		case "checkAppVersion":
			return o(ok(), "versionName", seed.appVersion.versionName, "versionCode", seed.appVersion.versionCode,
					"url", host + apkPath(), "memo", seed.appVersion.memo);
		case "saveUserOperate": {
			JsonArray rows;
			try {
				rows = gson.fromJson(p.get("jsonStr"), JsonArray.class);
			} catch (RuntimeException e) {
				rows = null;
			}
			if (rows == null)
				return fail(1, "jsonStr is not a JSON array");
			for (JsonElement r : rows)
				if (r.isJsonObject())
					behaviours.add(o(r.getAsJsonObject().deepCopy(), "serverTime", now()));
			return ok();
		}
		// ----- coins and gifts
		case "addIntegralByUser": {
			User u = user(i(p, "authUserData.id", -1));
			CoinRule rule = seed.coinRules.get(p.get("integralData.type"));
			if (u == null || rule == null)
				return o(fail(1, "unknown user or coin type"), "addIntegral", 0);
			int add = rule.coins(i(p, "integralData.value", 0));
			u.totalIntegral += add;
			return o(ok(), "addIntegral", add, "totalIntegral", u.totalIntegral);
		}
		case "getGiftCategoryList": {
			int parentId = i(p, "giftCategoryData.parentId", 0);
			return page(ok(), filter(seed.giftCategories, c -> c.parentId == parentId), p, "pager.",
					c -> o(new JsonObject(), "id", c.id, "name", c.name));
		}
		case "getGiftListByCategory": {
			int cat = i(p, "giftData.categoryId", 0);
			return page(ok(), filter(seed.gifts, g -> g.categoryId == cat), p, "pager.", this::giftJson);
		}
		case "getGiftListByName": {
			String key = lower(p.get("giftData.name"));
			return page(ok(), filter(seed.gifts, g -> lower(g.name).contains(key)), p, "pager.", this::giftJson);
		}
		case "getGiftById": {
			Gift g = first(seed.gifts, x -> x.id == i(p, "giftData.id", 0));
			return g == null ? fail(1, "no such gift") : o(ok(), "data", giftJson(g));
		}
		// ----- news
		case "replyNewsDocument": {
			User u = user(i(p, "replyData.userId", -1));
			News n = news(i(p, "replyData.documentId", 0));
			String content = p.get("replyData.content");
			if (u == null || n == null || blank(content))
				return fail(1, "unknown user or document, or empty content");
			replies.add(new Reply(nextId++, n.id, u.id, content, now()));
			return ok();
		}
		case "getNewsReplyList": {
			News n = news(i(p, "replyData.documentId", 0));
			if (n == null)
				return failList("no such document");
			List<Reply> list = filter(replies, r -> r.documentId == n.id);
			Collections.reverse(list);
			return page(ok(), list, p, "pager.", r -> {
				User u = user(r.userId);
				return o(new JsonObject(), "id", r.id, "userId", r.userId, "userName", displayName(u),
						"userPic", picUrl(u), "content", r.content, "createTime", time(r.time));
			});
		}
		default:
			return fail(404, "unknown action " + action);
		}
	}

	private JsonObject submitExam(Map<String, String> p) {
		Submission s;
		try {
			s = gson.fromJson(p.get("jsonStr"), Submission.class);
		} catch (RuntimeException e) {
			s = null;
		}
		if (s == null)
			return fail(2, "jsonStr missing or not JSON");
		int uid = i(p, "authUserData.id", s.userId);
		Paper x = paper(s.examinationPaperId, s.examinationPaperNum);
		if (user(uid) == null || x == null)
			return fail(1, "unknown user or paper");
		Attempt t = new Attempt();
		t.userId = uid;
		t.paperId = x.id;
		t.paperNum = x.num;
		t.answerbatches = s.answerbatches;
		t.time = now();
		if (s.data != null)
			for (Submission.Answer an : s.data)
				if (normalize(an.answer) != null)
					t.answers.put(an.topicManageId, normalize(an.answer));
		// A resent batch (same user, paper, batch id and answers) is the attempt already stored.
		for (Attempt y : attempts)
			if (y.userId == uid && y.paperId == x.id && y.paperNum == x.num && y.answerbatches == t.answerbatches
					&& y.answers.equals(t.answers))
				return o(ok(), "counter", y.counter, "score", y.score, "scorePercent", y.scorePercent);
		for (Topic q : x.topics)
			if (isRight(q, t.answers.get(q.id)))
				t.score += q.score;
		int total = totalPoints(x);
		t.scorePercent = total == 0 ? 0 : Math.round(100f * t.score / total);
		t.counter = 1 + attempts.stream().filter(y -> y.userId == uid && y.paperId == x.id && y.paperNum == x.num)
				.mapToInt(y -> y.counter).max().orElse(0);
		attempts.add(t);
		return o(ok(), "counter", t.counter, "score", t.score, "scorePercent", t.scorePercent);
	}

	private JsonObject denseRank(Map<String, String> p) {
		String prefix = "examScoreRecordData.";
		int paperId = i(p, prefix + "examinationPaperId", 0), num = i(p, prefix + "examinationPaperNum", 0), uid = i(p, prefix + "userId", -1);
		boolean firstSubmit = !"false".equalsIgnoreCase(p.get("isFirstSubmit"));
		Map<Integer, Attempt> rows = new LinkedHashMap<>();
		for (Attempt t : attempts) {
			if (t.paperId != paperId || t.paperNum != num)
				continue;
			Attempt had = rows.get(t.userId);
			if (had == null || (firstSubmit ? t.counter < had.counter : t.scorePercent > had.scorePercent))
				rows.put(t.userId, t);
		}
		List<Attempt> list = new ArrayList<>(rows.values());
		list.sort(Comparator.comparingInt((Attempt t) -> -t.scorePercent).thenComparingLong(t -> t.time));
		Map<Attempt, Integer> rank = new HashMap<>();
		int r = 0, last = Integer.MIN_VALUE;
		for (Attempt t : list) {
			if (t.scorePercent != last)
				r++;
			last = t.scorePercent;
			rank.put(t, r);
		}
		int size = i(p, "pager.pageSize", DEFAULT_PAGESIZE);
		size = size <= 0 ? DEFAULT_PAGESIZE : size;
		int cur = i(p, "pager.currentPage", 0);
		if (cur <= 0) {
			int idx = list.indexOf(rows.get(uid));
			cur = idx < 0 ? 1 : idx / size + 1;
		}
		p.put("pager.currentPage", String.valueOf(cur));
		JsonObject res = page(ok(), list, p, "pager.", t -> {
			User u = user(t.userId);
			return o(new JsonObject(), "examinationPaperId", t.paperId, "examinationPaperNum", t.paperNum, "userId", t.userId,
					"scorePercent", t.scorePercent, "denseRank", rank.get(t), "userName", displayName(u), "userPic", picUrl(u));
		});
		return o(res, "currentPage", cur);
	}

	private JsonObject courseHistory(Map<String, String> p) {
		int uid = i(p, "authUserData.id", -1);
		if (user(uid) == null)
			return failList("unknown user");
		Map<Integer, JsonArray> groups = new LinkedHashMap<>();
		for (int id : newestFirst(downloads.get(uid))) {
			Courseware c = courseware(id);
			groups.computeIfAbsent(c.categoryId, k -> new JsonArray())
					.add(o(new JsonObject(), "id", c.id, "fileName", c.name, "suffix", c.suffix));
		}
		return page(ok(), new ArrayList<>(groups.keySet()), p, "", cat -> o(new JsonObject(), "id", cat,
				"name", category(cat).name, "list", groups.get(cat)));
	}

	// ---------------------------------------------------------------- JSON shapes

	private JsonObject categoryJson(Category c) {
		Set<Integer> sub = subtree(c.id);
		boolean leaf = first(seed.categories, x -> x.parentId == c.id) == null;
		return o(new JsonObject(), "id", c.id, "parentId", c.parentId, "name", c.name, "memo", c.memo,
				"imgUrl", host + "/files/img/category" + c.id + ".png", "isLeaf", leaf ? 1 : 0,
				"examPaperCnt", filter(seed.papers, x -> sub.contains(x.categoryId)).size());
	}

	private JsonObject paperJson(Paper x, List<Topic> topics) {
		JsonArray data = new JsonArray();
		for (Topic q : topics) {
			JsonArray answers = new JsonArray();
			for (int k = 0; k < q.options.size(); k++)
				answers.add(o(new JsonObject(), "id", q.id * 10 + k, "answerCode", String.valueOf((char) ('A' + k)),
						"answerContent", q.options.get(k)));
			data.add(o(new JsonObject(), "id", q.id, "qid", q.id, "topicType", q.type, "content", q.content,
					"score", q.score, "rightAnswers", normalize(q.right), "eduCurriculaId", x.categoryId, "answerList", answers));
		}
		return o(new JsonObject(), "id", x.id, "examinationPaperId", x.id, "examinationPaperNum", x.num, "name", x.name,
				"answerTime", x.answerTime, "passMark", x.passMark, "totalPoints", totalPoints(x),
				"eduData", categoryJson(category(x.categoryId)), "data", data);
	}

	private JsonObject attemptJson(Attempt t, List<Topic> topics) {
		return o(paperJson(paper(t.paperId, t.paperNum), topics), "counter", t.counter, "score", t.score,
				"createTime", time(t.time));
	}

	private JsonObject resJson(Courseware c) {
		return o(new JsonObject(), "id", c.id, "name", c.name, "memo", c.memo, "imgUrl", host + "/files/img/courseware" + c.id + ".png",
				"downloadCount", c.downloadCount, "suffix", c.suffix, "createTime", time(c.createTime),
				"eduData", categoryJson(category(c.categoryId)));
	}

	private JsonObject giftJson(Gift g) {
		return o(new JsonObject(), "id", g.id, "name", g.name, "imgUrl", host + "/files/img/gift" + g.id + ".png",
				"memo", g.memo, "integral", g.integral);
	}

	private JsonObject userJson(User u) {
		return o(new JsonObject(), "id", u.id, "name", u.name, "userName", u.loginName, "mobile", u.mobile, "studyTime", u.studyTime,
				"picUrl", picUrl(u), "unit", u.unit, "userType", u.userType, "sex", u.sex);
	}

	private String picUrl(User u) {
		return u == null ? host + "/files/img/anonymous.png" : host + (u.picUrl != null ? u.picUrl : "/files/img/user" + u.id + ".png");
	}

	private static String displayName(User u) {
		return u == null ? "" : blank(u.name) ? u.loginName : u.name;
	}

	private static JsonObject time(long ms) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		return o(new JsonObject(), "time", ms, "year", c.get(Calendar.YEAR) - 1900, "month", c.get(Calendar.MONTH),
				"date", c.get(Calendar.DAY_OF_MONTH), "day", c.get(Calendar.DAY_OF_WEEK) - 1, "hours", c.get(Calendar.HOUR_OF_DAY),
				"minutes", c.get(Calendar.MINUTE), "seconds", c.get(Calendar.SECOND),
				"timezoneOffset", -(c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / 60000);
	}

	// ---------------------------------------------------------------- helpers

	private static JsonObject ok() {
		return o(new JsonObject(), "resultCode", 0);
	}

	private static JsonObject fail(int code, String msg) {
		return o(new JsonObject(), "resultCode", code, "msg", msg);
	}

	private static JsonObject failList(String msg) {
		return o(fail(1, msg), "data", new JsonArray());
	}

	/** Adds key/value pairs to j; null values are left out. */
	private static JsonObject o(JsonObject j, Object... kv) {
		for (int k = 0; k < kv.length; k += 2) {
			String key = (String) kv[k];
			Object v = kv[k + 1];
			if (v instanceof JsonElement)
				j.add(key, (JsonElement) v);
			else if (v instanceof Number)
				j.addProperty(key, (Number) v);
			else if (v instanceof Boolean)
				j.addProperty(key, (Boolean) v);
			else if (v != null)
				j.addProperty(key, v.toString());
		}
		return j;
	}

	/** Pages list with the "<prefix>currentPage"/"<prefix>pageSize" parameters (1-based; pageSize <= 0 means 10). */
	private static <T> JsonObject page(JsonObject r, List<T> list, Map<String, String> p, String prefix, Function<T, JsonElement> f) {
		int cur = Math.max(1, i(p, prefix + "currentPage", 1)), size = i(p, prefix + "pageSize", DEFAULT_PAGESIZE);
		size = size <= 0 ? DEFAULT_PAGESIZE : size;
		JsonArray data = new JsonArray();
		long from = (long) (cur - 1) * size;
		for (long k = from; k < list.size() && k < from + size; k++)
			data.add(f.apply(list.get((int) k)));
		return o(r, "dataCount", list.size(), "pageCount", (int) ((list.size() + (long) size - 1) / size), "pagerCount", cur, "data", data);
	}

	private static <T> JsonObject all(JsonObject r, List<T> list, Function<T, JsonElement> f) {
		return page(r, list, Collections.singletonMap("pageSize", String.valueOf(Integer.MAX_VALUE)), "", f);
	}

	private static <T> List<T> filter(List<T> list, Predicate<T> keep) {
		return list.stream().filter(keep).collect(Collectors.toList());
	}

	private static <T> T first(List<T> list, Predicate<T> keep) {
		return list.stream().filter(keep).findFirst().orElse(null);
	}

	private static <T> List<T> top(List<T> list, int count) {
		return list.subList(0, Math.min(list.size(), count <= 0 ? DEFAULT_PAGESIZE : count));
	}

	private static List<Integer> newestFirst(Set<Integer> ids) {
		List<Integer> list = ids == null ? new ArrayList<>() : new ArrayList<>(ids);
		Collections.reverse(list);
		return list;
	}

	private static int i(Map<String, String> p, String key, int def) {
		return parseInt(p.get(key), def);
	}

	private static int parseInt(String s, int def) {
		try {
			return s == null ? def : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String lower(String s) {
		return s == null ? "" : s.trim().toLowerCase();
	}

	private JsonObject json(String s) {
		try {
			JsonObject j = gson.fromJson(s, JsonObject.class);
			return j == null ? new JsonObject() : j;
		} catch (RuntimeException e) {
			return new JsonObject();
		}
	}

	private static String strOf(JsonObject j, String key) {
		JsonElement e = j.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static int intOf(JsonObject j, String key) {
		return parseInt(strOf(j, key), -1);
	}

	/** Trims, splits on ",", drops empties, sorts and rejoins with ","; null when nothing is left. */
	static String normalize(String answer) {
		if (answer == null)
			return null;
		List<String> parts = new ArrayList<>();
		for (String s : answer.split(","))
			if (!s.trim().isEmpty())
				parts.add(s.trim());
		Collections.sort(parts);
		return parts.isEmpty() ? null : String.join(",", parts);
	}

	private static boolean isRight(Topic q, String answer) {
		String a = normalize(answer);
		return a != null && a.equals(normalize(q.right));
	}

	private boolean useCode(String mobile, int type, String code) {
		String key = mobile + ":" + type;
		if (code == null || !code.equals(smsCodes.get(key)))
			return false;
		smsCodes.remove(key);
		return true;
	}

	/** Strictly increasing wall-clock millis, so "newest first" is well defined. */
	private long now() {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return lastTime;
	}

	private Attempt attempt(Map<String, String> p, String prefix) {
		int uid = i(p, prefix + "userId", -1), paperId = i(p, prefix + "examinationPaperId", 0), num = i(p, prefix + "examinationPaperNum", 0);
		int counter = i(p, prefix + "counter", 0);
		Attempt found = null;
		for (Attempt t : attempts)
			if (t.userId == uid && t.paperId == paperId && t.paperNum == num
					&& (counter > 0 ? t.counter == counter : found == null || t.counter > found.counter))
				found = t;
		return found;
	}

	private Set<Integer> subtree(int root) {
		Set<Integer> ids = new LinkedHashSet<>();
		ids.add(root);
		for (boolean grew = true; grew;) {
			grew = false;
			for (Category c : seed.categories)
				if (ids.contains(c.parentId))
					grew |= ids.add(c.id);
		}
		return ids;
	}

	private static int totalPoints(Paper x) {
		return x.topics.stream().mapToInt(t -> t.score).sum();
	}

	private String fileUrl(Courseware c) {
		return "/files/courseware/" + c.id + "." + c.suffix;
	}

	private String apkPath() {
		return "/files/app/mlearning-" + seed.appVersion.versionCode + ".apk";
	}

	private User user(int id) {
		return first(seed.users, u -> u.id == id);
	}

	private User userByName(String name) {
		return first(seed.users, u -> u.loginName.equals(name));
	}

	private Paper paper(int id, int num) {
		return first(seed.papers, x -> x.id == id && x.num == num);
	}

	private Category category(int id) {
		return first(seed.categories, c -> c.id == id);
	}

	private Courseware courseware(int id) {
		return first(seed.coursewares, c -> c.id == id);
	}

	/** The coursewares of the sourceType the call sent under key (a new list). */
	private List<Courseware> ofType(Map<String, String> p, String key) {
		int type = i(p, key, 0);
		return filter(seed.coursewares, c -> c.sourceType == type);
	}

	private News news(int id) {
		return first(seed.news, n -> n.id == id);
	}

	// ---------------------------------------------------------------- seed and state types

	static class Seed {
		List<User> users;
		String servicePhone;
		List<Category> categories;
		List<Paper> papers;
		List<Courseware> coursewares;
		List<Category> giftCategories;
		List<Gift> gifts;
		List<News> news;
		AppVersion appVersion;
		Map<String, CoinRule> coinRules;
	}

	static class User {
		int id, sex, userType, totalIntegral;
		String loginName, password, name, mobile, email, unit, studyTime, picUrl;
	}

	static class Category {
		int id, parentId;
		String name, memo;
	}

	static class Paper {
		int id, num, categoryId, answerTime, passMark;
		String name;
		List<Topic> topics;
	}

	static class Topic {
		int id, type, score;
		String content, right;
		List<String> options;
	}

	static class Courseware {
		/** sourceType: 1 courseware (video), 2 book. */
		int id, categoryId, downloadCount, sourceType;
		String name, memo, suffix;
		boolean choice;
		long createTime;
	}

	static class Gift {
		int id, categoryId, integral;
		String name, memo;
	}

	static class News {
		int id;
		String title, content;
		long createTime;
	}

	static class AppVersion {
		String versionName, memo;
		int versionCode;
	}

	/** Minute rules: value / perMinutes coins, at most max. Score rules: value / scoreDivisor once value >= minScore. */
	static class CoinRule {
		int perMinutes, max, minScore, scoreDivisor;

		int coins(int value) {
			if (value <= 0)
				return 0;
			if (perMinutes > 0)
				return max > 0 ? Math.min(value / perMinutes, max) : value / perMinutes;
			return scoreDivisor > 0 && value >= minScore ? value / scoreDivisor : 0;
		}
	}

	static class Submission {
		int userId = -1, examinationPaperId, examinationPaperNum, answerbatches;
		List<Answer> data;

		static class Answer {
			int topicManageId;
			String answer;
		}
	}

	static class Attempt {
		int userId, paperId, paperNum, counter, answerbatches, score, scorePercent;
		long time;
		Map<Integer, String> answers = new HashMap<>();
	}

	static class Comment {
		final int resId, userId, score;
		final String content;
		final long time;

		Comment(int resId, int userId, String content, int score, long time) {
			this.resId = resId;
			this.userId = userId;
			this.content = content;
			this.score = score;
			this.time = time;
		}
	}

	static class Feedback {
		final int id, userId;
		final String content, contact;
		final long time;

		Feedback(int id, int userId, String content, String contact, long time) {
			this.id = id;
			this.userId = userId;
			this.content = content;
			this.contact = contact;
			this.time = time;
		}
	}

	static class Reply {
		final int id, documentId, userId;
		final String content;
		final long time;

		Reply(int id, int documentId, int userId, String content, long time) {
			this.id = id;
			this.documentId = documentId;
			this.userId = userId;
			this.content = content;
			this.time = time;
		}
	}
}
