// Stands in for the API server's endpoints: what each KYApi path the app calls does to the stored state, and its reply.
package com.zy.callrecord.apistub;

import com.google.gson.JsonElement;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.zy.callrecord.apistub.ApiState.num;

class ApiRoutes {
    /** Paths answered without a session: they come before a login. */
    static final Set<String> OPEN = new HashSet<>(Arrays.asList("/api/call/account/userlogin", "/api/call/account/entRegister",
            "/api/call/getPhoneVerifyCode", "/api/call/checkPhoneVerifyCode", "/api/call/account/findPassword"));
    private static final long DAY = 24 * 3600 * 1000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ApiState db;

    ApiRoutes(ApiState db) {
        this.db = db;
    }

    /** The envelope for a request to path, or null for a path the server does not have. */
    Map<String, Object> answer(String path, ApiStandIn.Req r) {
        Map<String, Object> u = r.user;
        switch (path) {
            case "/api/call/getPhoneVerifyCode": return sendVerifyCode(r.s("phone"), r.s("type"));
            case "/api/call/checkPhoneVerifyCode":
                return r.s("code").equals(db.verifyCodes.get(r.s("phone") + "|" + r.s("type")))
                        ? ok(null, "验证通过") : fail(1007, "验证码错误或已失效");
            case "/api/call/account/entRegister": return register(r);
            case "/api/call/account/findPassword": return findPassword(r);
            case "/api/call/account/userlogin": return login(r);
            case "/api/call/modifyMyPassword":
                if (!r.s("oldPassword").equals(u.get("password"))) return fail(1009, "原密码错误");
                if (r.s("newPassword").isEmpty()) return fail(1008, "新密码不能为空");
                u.put("password", r.s("newPassword"));
                return ok(null, "修改成功");
            case "/api/call/userAuth":
            case "/api/call/getUserInfo":
            case "/api/call/checkAppUpdate": return ok(userInfo(u), "");
            case "/api/call/bindPushDeviceId":
                if (r.s("deviceId").isEmpty()) return fail(5000, "设备id不能为空");
                u.put("pushDeviceId", r.s("deviceId"));
                return ok(null, "绑定成功");
            case "/api/call/heartbeet/postHeartbeet":
                u.put("lastHeartbeat", now());
                return ok(null, "心跳已记录");
            case "/api/call/machineconfig/info": return ok(machineConfig(r), "");
            case "/api/call/machineconfig/upload": return uploadMachineConfig(r);
            case "/api/call/tag/list": return ok(tags(u), "");
            case "/api/call/customer/mylist": return customerChanges(u, r.s("updateTime"));
            case "/api/call/customer/add": return addCustomer(u, r);
            case "/api/call/customer/update":
            case "/api/call/customer/delete": return changeCustomer(u, r, path.endsWith("delete"));
            case "/api/call/customerRecord/add":
                if (r.file == null) return fail(5000, "缺少录音文件");
                return addRecord(u, r);
            case "/api/call/customerRecord/addRecord": return addRecord(u, r);
            case "/api/call/statistics/queryMyStatistics": return ok(statistics(u), "");
            case "/api/call/addressMapping/getStatisticsWebUrl":
                return ok(row("url", "http://" + r.ex.getRequestHeaders().getFirst("Host") + "/static/statistics/" + u.get("id")), "");
            case "/api/call/statistics/getHonorsList": return ok(honors(u, r.i("queryType", 0)), "");
            case "/api/call/study/articleList": return articles(r);
            case "/api/call/calltask/getTaskList": return ok(page(tasks(u), r), "");
            case "/api/call/calltaskdetail/getTaskDetailList":
                if (db.find("tasks", "id", r.s("taskId"), "userId", u.get("id")) == null) return fail(5002, "任务不存在");
                return ok(page(db.where("taskDetails", "taskId", r.s("taskId")), r), "");
            case "/api/call/calltaskdetail/ignoreDetail": return ignoreDetail(u, r.s("id"));
            case "/api/call/callworktask/getWorkTaskList": return ok(page(db.where("workTasks", "entId", u.get("entId")), r), "");
            case "/api/call/callworktaskdetail/excuteDetailResult": return workTaskResults(r.json);
            case "/api/call/checkNumberStatus": return checkNumbers(u, new ArrayList<>(Arrays.asList(r.s("phone"))), false);
            case "/api/call/checkNumberStatusBatch": return checkNumbers(u, ApiStandIn.GSON.<List<String>>fromJson(r.json, List.class), true);
            case "/api/call/area/getAreaListByParentId": return areas(r.s("parentId"), r.s("level"));
            case "/api/call/numberRange/getRandNumberList": return numberRanges(r.s("areaId"), r.i("targetNum", 0));
            case "/api/call/enterprise/myEntResources": return ok(enterpriseResources(u), "");
            case "/api/order/getPackages": return ok(db.table("packages"), "");
            case "/api/order/placeOrder": return placeOrder(u, r);
            case "/api/call/user/queryUserColleague": return ok(colleagues(u), "");
            case "/api/call/user/saveUserColleague": return saveColleague(u, r);
            case "/api/call/user/removeUserColleague":
                Map<String, Object> gone = db.find("users", "id", r.s("userId"), "entId", u.get("entId"));
                if (gone == null) return fail(5002, "同事不存在");
                db.table("users").remove(gone);
                return ok(null, "已删除");
            case "/api/call/department/saveUserDepartment": return saveDepartment(u, r.s("id"), r.s("name"));
            case "/api/call/department/removeUserDepartment":
                Map<String, Object> dept = db.find("departments", "id", r.s("id"), "entId", u.get("entId"));
                if (dept == null) return fail(5002, "部门不存在");
                db.table("departments").remove(dept);
                for (Map<String, Object> member : db.where("users", "deptId", dept.get("id"))) member.put("deptId", "");
                return ok(null, "已删除");
            default: return null;
        }
    }

    /** Pages opened in the app's browser: a user's statistics and an article. */
    String page(String path, ApiStandIn.Req r) {
        String id = path.substring(path.lastIndexOf('/') + 1);
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
        Map<String, Object> article = db.find("articles", "id", id);
        Map<String, Object> user = db.find("users", "id", id);
        if (path.startsWith("/static/article/") && article != null) {
            html.append("<h3>").append(article.get("title")).append("</h3><p>").append(article.get("content")).append("</p>");
        } else if (path.startsWith("/static/statistics/") && user != null) {
            html.append("<h3>").append(user.get("name")).append(" 今日统计</h3>");
            for (Map.Entry<String, Object> e : statistics(user).entrySet()) html.append("<p>").append(e.getKey()).append(": ").append(e.getValue()).append("</p>");
        } else {
            html.append("<p>页面不存在</p>");
        }
        return html.append("</body></html>").toString();
    }

    // ---- accounts

    private Map<String, Object> sendVerifyCode(String phone, String type) {
        if (!phone.matches("1\\d{10}")) return fail(1005, "手机号格式不正确");
        boolean registered = db.find("users", "account", phone) != null;
        if (type.equals("BIND_PHONE") && registered) return fail(1004, "该手机号已注册");
        if (type.equals("FIND_PASSWORD") && !registered) return fail(1006, "该手机号未注册");
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        db.verifyCodes.put(phone + "|" + type, code);
        ApiStandIn.LOG.info("verify code for " + phone + " (" + type + "): " + code);
        return ok(row("nextLimitTimeNum", "60", "message", "验证码已发送"), "验证码已发送");
    }

    /** A code is good once: the use that it was sent for removes it. */
    private boolean useCode(String phone, String type, String code) {
        return !code.isEmpty() && db.verifyCodes.remove(phone + "|" + type, code);
    }

    private Map<String, Object> register(ApiStandIn.Req r) {
        String phone = r.s("phone");
        if (r.s("password").isEmpty() || r.s("enterpriseName").isEmpty() || r.s("userName").isEmpty()) return fail(5000, "注册信息不完整");
        if (db.find("users", "account", phone) != null) return fail(1004, "该手机号已注册");
        if (!useCode(phone, "BIND_PHONE", r.s("code"))) return fail(1007, "验证码错误或已失效");
        Map<String, Object> ent = db.insert("enterprises", "name", r.s("enterpriseName"), "status", "LOCK", "managePhone", phone,
                "accountEndTime", new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 7 * DAY)),
                "accountNum", "1", "numCheck", 20L, "recordDays", "7", "leaderMessage", "", "strenthCheck", "", "numberCheckType", 1L);
        Map<String, Object> dept = db.insert("departments", "entId", ent.get("id"), "name", "默认部门");
        Map<String, Object> user = db.insert("users", "entId", ent.get("id"), "account", phone, "password", r.s("password"),
                "name", r.s("userName"), "phone", phone, "roleId", db.find("roles", "code", "common_admin").get("id"),
                "deptId", dept.get("id"), "status", "NORMAL", "smsTemplate", "", "usingWorkIpPhone", 0L);
        return ok(row("userAccount", phone, "userId", user.get("id"), "userName", user.get("name")), "注册成功");
    }

    private Map<String, Object> findPassword(ApiStandIn.Req r) {
        Map<String, Object> user = db.find("users", "account", r.s("phone"));
        if (r.s("password").isEmpty() || !r.s("password").equals(r.s("password2"))) return fail(1008, "两次输入的密码不一致");
        if (user == null) return fail(1006, "该手机号未注册");
        if (!useCode(r.s("phone"), "FIND_PASSWORD", r.s("code"))) return fail(1007, "验证码错误或已失效");
        user.put("password", r.s("password"));
        return ok(null, "修改成功");
    }

    private Map<String, Object> login(ApiStandIn.Req r) {
        Map<String, Object> user = db.find("users", "account", r.s("username"));
        if (user == null || r.s("password").isEmpty() || !r.s("password").equals(user.get("password"))) return fail(1001, "账号或密码错误");
        if (!"NORMAL".equals(user.get("status"))) return fail(1002, "账号已停用");
        r.setSession = db.newSession(user);
        return ok(null, "登录成功");
    }

    /** The user as the app's UserInfoM reads it, with the enterprise's, role's and app version's fields. */
    private Map<String, Object> userInfo(Map<String, Object> u) {
        Map<String, Object> ent = db.find("enterprises", "id", u.get("entId"));
        Map<String, Object> dept = db.find("departments", "id", u.get("deptId"));
        Map<String, Object> out = new LinkedHashMap<>(u);
        out.remove("password");
        out.putAll(db.table("app").get(0));
        out.put("entName", ent.get("name"));
        out.put("entStatus", ent.get("status"));
        out.put("managePhone", ent.get("managePhone"));
        out.put("numberCheckType", ent.get("numberCheckType"));
        out.put("roleCode", db.find("roles", "id", u.get("roleId")).get("code"));
        out.put("deptName", dept == null ? "" : dept.get("name"));
        return out;
    }

    // ---- team

    private Map<String, Object> colleagues(Map<String, Object> u) {
        List<Map<String, Object>> depts = new ArrayList<>(), users = new ArrayList<>();
        for (Map<String, Object> d : db.where("departments", "entId", u.get("entId"))) depts.add(row("id", d.get("id"), "name", d.get("name")));
        for (Map<String, Object> c : db.where("users", "entId", u.get("entId"))) {
            users.add(row("id", c.get("id"), "name", c.get("name"), "phone", c.get("phone"), "roleId", c.get("roleId"),
                    "deptId", c.get("deptId"), "status", c.get("status")));
        }
        return row("deptList", depts, "roleList", db.table("roles"), "statusList", db.table("statuses"), "userColleagueList", users);
    }

    private Map<String, Object> saveColleague(Map<String, Object> u, ApiStandIn.Req r) {
        if (r.s("name").isEmpty() || !r.s("phone").matches("1\\d{10}")) return fail(5000, "请填写姓名和有效的手机号");
        Map<String, Object> other = db.find("users", "account", r.s("phone"));
        Map<String, Object> c = r.s("id").isEmpty() ? null : db.find("users", "id", r.s("id"), "entId", u.get("entId"));
        if (other != null && other != c) return fail(5001, "该手机号已存在");
        if (c == null && !r.s("id").isEmpty()) return fail(5002, "同事不存在");
        if (c == null) { // a new colleague has no password yet: it is set with 找回密码
            c = db.insert("users", "entId", u.get("entId"), "account", r.s("phone"), "password", "", "smsTemplate", "", "usingWorkIpPhone", 0L);
        }
        for (String key : new String[]{"name", "phone", "roleId", "status", "deptId"}) c.put(key, r.s(key));
        c.put("account", r.s("phone"));
        return ok(null, "保存成功");
    }

    private Map<String, Object> saveDepartment(Map<String, Object> u, String id, String name) {
        if (name.isEmpty()) return fail(5000, "部门名称不能为空");
        Map<String, Object> dept = id.isEmpty() ? db.insert("departments", "entId", u.get("entId")) : db.find("departments", "id", id, "entId", u.get("entId"));
        if (dept == null) return fail(5002, "部门不存在");
        dept.put("name", name);
        return ok(null, "保存成功");
    }

    // ---- customers, tags, call records, statistics

    private List<Map<String, Object>> tags(Map<String, Object> u) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> t : db.where("tags", "entId", u.get("entId"))) {
            out.add(row("tagId", t.get("tagId"), "tagName", t.get("tagName"), "msgTplContent", t.get("msgTplContent")));
        }
        return out;
    }

    private Map<String, Object> customerJson(Map<String, Object> c) {
        Map<String, Object> out = new LinkedHashMap<>(c);
        Map<String, Object> tag = db.find("tags", "tagId", c.get("tagId"));
        out.put("tagName", tag == null ? "" : tag.get("tagName"));
        return out;
    }

    /** The user's customers changed at or after a time ("yyyy-MM-dd HH:mm:ss"; all when blank), deleted ones too. */
    private Map<String, Object> customerChanges(Map<String, Object> u, String since) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : db.where("customers", "userId", u.get("id"))) {
            if (String.valueOf(c.get("updateTime")).compareTo(since) >= 0) out.add(customerJson(c));
        }
        return ok(out, "");
    }

    private Map<String, Object> addCustomer(Map<String, Object> u, ApiStandIn.Req r) {
        if (r.s("phone").isEmpty()) return fail(5000, "手机号不能为空");
        Map<String, Object> c = db.find("customers", "userId", u.get("id"), "phone", r.s("phone"));
        if (c != null && num(c.get("deleted")) == 0) return fail(5001, "客户已存在", customerJson(c));
        if (c == null) c = db.insert("customers", "userId", u.get("id"), "phone", r.s("phone"), "lastContactTime", "");
        c.put("name", r.s("name"));
        c.put("tagId", r.s("tagId"));
        c.put("deleted", 0L);
        c.put("updateTime", now());
        return ok(customerJson(c), "添加成功");
    }

    private Map<String, Object> changeCustomer(Map<String, Object> u, ApiStandIn.Req r, boolean delete) {
        Map<String, Object> c = db.find("customers", "userId", u.get("id"), "phone", r.s("phone"), "deleted", 0);
        if (c == null) return fail(5002, "客户不存在");
        if (delete) {
            c.put("deleted", 1L);
        } else {
            c.put("name", r.s("name"));
            c.put("tagId", r.s("tagId"));
        }
        c.put("updateTime", now());
        return ok(customerJson(c), delete ? "删除成功" : "修改成功");
    }

    /** Stores a call; an outgoing call to a task's number finishes that number, and a customer's last contact moves. */
    private Map<String, Object> addRecord(Map<String, Object> u, ApiStandIn.Req r) {
        long date = num(r.s("date"));
        if (r.s("phone").isEmpty() || date <= 0) return fail(5000, "通话记录不完整");
        Map<String, Object> rec = db.insert("records", "userId", u.get("id"), "phone", r.s("phone"), "type", (long) r.i("type", 0),
                "date", date, "duration", (long) r.i("duration", 0));
        if (r.file != null) {
            rec.put("voiceName", r.fileName);
            rec.put("voiceSize", (long) r.file.length);
        }
        Map<String, Object> c = db.find("customers", "userId", u.get("id"), "phone", r.s("phone"));
        if (c != null) {
            c.put("lastContactTime", time(date));
            c.put("updateTime", now());
        }
        if (r.i("type", 0) == 2) {
            for (Map<String, Object> task : db.where("tasks", "userId", u.get("id"))) {
                for (Map<String, Object> d : db.where("taskDetails", "taskId", task.get("id"), "phone", r.s("phone"), "status", "NORMAL")) {
                    d.put("status", "FINISHED");
                }
            }
        }
        return ok(row("id", rec.get("id")), "上传成功");
    }

    /** Today's counts from the stored calls, beside yesterday's; call time in ms. */
    private Map<String, Object> statistics(Map<String, Object> u) {
        long today = dayStart();
        long[] now = callStats(u, today, today + DAY), pre = callStats(u, today - DAY, today);
        return row("allCallCount", now[0], "preAllCallCount", pre[0], "callOutCount", now[1], "preCallOutCount", pre[1],
                "callOutTimeLength", now[2], "preCallOutTimeLength", pre[2], "allClueCount", now[3], "preAllClueCount", pre[3],
                "callClueCount", now[4], "preCallClueCount", pre[4]);
    }

    /** All calls, outgoing calls, outgoing ms, numbers called out, numbers that answered. */
    private long[] callStats(Map<String, Object> u, long from, long to) {
        long[] s = new long[5];
        Set<Object> called = new HashSet<>(), answered = new HashSet<>();
        for (Map<String, Object> rec : db.where("records", "userId", u.get("id"))) {
            long date = num(rec.get("date"));
            if (date < from || date >= to) continue;
            s[0]++;
            if (num(rec.get("type")) != 2) continue;
            s[1]++;
            s[2] += num(rec.get("duration")) * 1000;
            called.add(rec.get("phone"));
            if (num(rec.get("duration")) > 0) answered.add(rec.get("phone"));
        }
        s[3] = called.size();
        s[4] = answered.size();
        return s;
    }

    /** The enterprise's users ranked by today's outgoing calls (queryType 0) or talk time (1). */
    private Map<String, Object> honors(Map<String, Object> u, int queryType) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> member : db.where("users", "entId", u.get("entId"))) {
            long[] s = callStats(member, dayStart(), dayStart() + DAY);
            Map<String, Object> dept = db.find("departments", "id", member.get("deptId"));
            String count = "呼出" + s[1] + "次", minutes = "通话" + s[2] / 60000 + "分钟";
            items.add(row("name", member.get("name"), "deptName", dept == null ? "" : dept.get("name"),
                    "numName", queryType == 0 ? count : minutes, "description", queryType == 0 ? minutes : count, "rank", s[queryType == 0 ? 1 : 2]));
        }
        items.sort((a, b) -> Long.compare(num(b.get("rank")), num(a.get("rank"))));
        for (Map<String, Object> item : items) item.remove("rank");
        return row("pageCount", 1, "size", items.size(), "page", 0, "totalItemCount", items.size(), "items", items);
    }

    // ---- tasks, articles

    private List<Map<String, Object>> tasks(Map<String, Object> u) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> t : db.where("tasks", "userId", u.get("id"))) {
            Map<String, Object> task = new LinkedHashMap<>(t);
            task.put("detailSumNum", db.where("taskDetails", "taskId", t.get("id")).size());
            task.put("finishedNum", db.where("taskDetails", "taskId", t.get("id"), "status", "FINISHED").size());
            out.add(task);
        }
        return out;
    }

    private Map<String, Object> ignoreDetail(Map<String, Object> u, String id) {
        Map<String, Object> d = db.find("taskDetails", "id", id);
        if (d == null || db.find("tasks", "id", d.get("taskId"), "userId", u.get("id")) == null) return fail(5002, "线索不存在");
        d.put("status", "IGNORE");
        return ok(null, "已忽略该线索");
    }

    private Map<String, Object> workTaskResults(JsonElement body) {
        if (body == null || !body.isJsonArray()) return fail(5000, "参数错误");
        List<Object> done = new ArrayList<>(), failed = new ArrayList<>();
        for (Map<?, ?> result : ApiStandIn.GSON.<List<Map<?, ?>>>fromJson(body, List.class)) {
            Map<String, Object> d = db.find("workTaskDetails", "id", result.get("taskDetailId"), "taskId", result.get("taskId"));
            if (d != null) d.put("result", result.get("result"));
            (d != null ? done : failed).add(result.get("taskDetailId"));
        }
        return ok(row("successList", done, "errorList", failed), "");
    }

    /** Articles of a type (the first type when blank), a page at a time; the type list when takeType is 0. */
    private Map<String, Object> articles(ApiStandIn.Req r) {
        List<Map<String, Object>> types = db.table("articleTypes");
        String typeId = r.s("typeId").isEmpty() && !types.isEmpty() ? String.valueOf(types.get(0).get("typeId")) : r.s("typeId");
        Map<String, Object> type = db.find("articleTypes", "typeId", typeId);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> a : db.where("articles", "typeId", typeId)) {
            list.add(row("title", a.get("title"), "typeName", type.get("typeName"), "headImgUrl", a.get("headImgUrl"),
                    "contentUrl", "http://" + r.ex.getRequestHeaders().getFirst("Host") + "/static/article/" + a.get("id")));
        }
        return ok(row("typeList", r.i("takeType", 0) == 0 ? types : new ArrayList<>(), "dataList", page(list, r).get("items")), "");
    }

    // ---- number checks, areas, number ranges

    /**
     * The stated rule: each checked number uses one of the enterprise's checks (44001 when none are left); a number that
     * is not an 11-digit mobile gets 44000; otherwise its last digit gives its status: 0 empty number, 2 stopped,
     * 4 no answer, 5 complained of, any other digit normal (checkTip ""). The area comes from the stored number ranges.
     */
    private Map<String, Object> checkNumbers(Map<String, Object> u, List<String> phones, boolean batch) {
        Map<String, Object> ent = db.find("enterprises", "id", u.get("entId"));
        if (num(ent.get("numCheck")) < phones.size()) return fail(44001, "号码预测次数不足，请联系管理员充值");
        List<Map<String, Object>> checked = new ArrayList<>(), wrong = new ArrayList<>();
        for (String phone : phones) {
            if (!String.valueOf(phone).matches("1\\d{10}")) {
                if (!batch) return fail(44000, "号码" + phone + "不是有效的手机号码，无法预测");
                wrong.add(row("checkNumber", phone));
                continue;
            }
            char last = phone.charAt(10);
            String tip = last == '0' ? "可能是空号" : last == '2' ? "可能已停机" : last == '4' ? "可能没人接" : last == '5' ? "可能被投诉" : "";
            checked.add(row("checkNumber", phone, "checkStatus", tip.isEmpty() ? 1 : last - '0', "checkTime", now(), "checkTip", tip, "area", areaOf(phone)));
        }
        ent.put("numCheck", num(ent.get("numCheck")) - checked.size());
        return ok(batch ? row("successList", checked, "errorList", wrong) : checked.get(0), "");
    }

    private String areaOf(String phone) {
        for (Map<String, Object> range : db.table("numberRanges")) {
            if (!phone.startsWith(String.valueOf(range.get("prefix")))) continue;
            Map<String, Object> city = db.find("areas", "id", range.get("areaId"));
            Map<String, Object> province = db.find("areas", "id", city.get("parentId"));
            return province.get("name") + "-" + city.get("name");
        }
        return "未知区域";
    }

    private Map<String, Object> areas(String parentId, String level) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> a : db.where("areas", "parentId", parentId, "level", level)) out.add(row("id", a.get("id"), "name", a.get("name")));
        return out.isEmpty() ? fail(50000, "暂无地区数据") : ok(out, "");
    }

    /** The area's number prefixes and how many numbers to make from each, targetNum shared out evenly. */
    private Map<String, Object> numberRanges(String areaId, int targetNum) {
        List<Map<String, Object>> ranges = db.where("numberRanges", "areaId", areaId);
        if (ranges.isEmpty()) return fail(50000, "该地区暂无号段");
        if (targetNum <= 0) return fail(50000, "请填写要生成的号码数量");
        List<String> prefixes = new ArrayList<>(), counts = new ArrayList<>();
        for (int i = 0; i < ranges.size(); i++) {
            prefixes.add(String.valueOf(ranges.get(i).get("prefix")));
            counts.add(String.valueOf(targetNum / ranges.size() + (i < targetNum % ranges.size() ? 1 : 0)));
        }
        return ok(row("rangeList", prefixes, "rangeNeedNumList", counts), "");
    }

    // ---- enterprise, packages, orders

    private Map<String, Object> enterpriseResources(Map<String, Object> u) {
        Map<String, Object> ent = db.find("enterprises", "id", u.get("entId"));
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : new String[]{"status", "accountEndTime", "accountNum", "numCheck", "leaderMessage", "strenthCheck", "recordDays"}) {
            out.put(key, String.valueOf(ent.get(key)));
        }
        return out;
    }

    /** Creates an unpaid order and the WeChat prepay fields for it; nothing here ever marks an order paid. */
    private Map<String, Object> placeOrder(Map<String, Object> u, ApiStandIn.Req r) {
        Map<String, Object> pack = db.find("packages", "id", r.s("packageId"));
        if (pack == null) return fail(6001, "套餐不存在");
        Map<String, Object> order = db.insert("orders", "userId", u.get("id"), "entId", u.get("entId"), "orderType", r.s("orderType"),
                "packageId", pack.get("id"), "status", "UNPAID", "createTime", now());
        Map<String, Object> app = db.table("wechat").get(0);
        Map<String, Object> pay = row("appid", app.get("wxAppId"), "noncestr", Long.toHexString(RANDOM.nextLong()), "package", "Sign=WXPay",
                "partnerid", app.get("wxPartnerId"), "prepayid", "prepay" + order.get("id"), "timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, Object> e : pay.entrySet()) signed.append(e.getKey()).append('=').append(e.getValue()).append('&');
        pay.put("sign", sha256(signed.append("key=").append(app.get("wxPartnerId")).toString()));
        pay.put("extdata", String.valueOf(pack.get("nowPrice")));
        return ok(pay, "下单成功");
    }

    // ---- machine recording-path configs

    private Map<String, Object> machineConfig(ApiStandIn.Req r) {
        for (Map<String, Object> c : db.table("machineConfigs")) {
            if (r.s("brand").equalsIgnoreCase(String.valueOf(c.get("brand"))) && r.s("machineType").equalsIgnoreCase(String.valueOf(c.get("machineType")))) return c;
        }
        return null;
    }

    private Map<String, Object> uploadMachineConfig(ApiStandIn.Req r) {
        if (r.s("filePath").isEmpty() || r.s("brand").isEmpty()) return fail(5000, "请填写录音路径");
        Map<String, Object> c = machineConfig(r);
        if (c == null) c = db.insert("machineConfigs", "brand", r.s("brand"), "machineType", r.s("machineType"), "deleted", false);
        c.put("filePath", r.s("filePath"));
        c.put("fileNames", r.s("fileNames"));
        c.put("entId", r.user.get("entId"));
        c.put("userId", r.user.get("id"));
        return ok(c, "上传成功");
    }

    // ---- helpers

    /** A page of rows by the request's page (from 0) and rows, in the app's page shape. */
    private static Map<String, Object> page(List<Map<String, Object>> all, ApiStandIn.Req r) {
        int rows = Math.max(1, r.i("rows", 20)), page = Math.max(0, r.i("page", 0));
        List<Map<String, Object>> items = all.subList(Math.min(all.size(), page * rows), Math.min(all.size(), (page + 1) * rows));
        return row("pageCount", (all.size() + rows - 1) / rows, "size", items.size(), "page", page, "totalItemCount", all.size(), "items", new ArrayList<>(items));
    }

    static Map<String, Object> ok(Object data, String message) {
        return row("success", true, "code", 0, "message", message, "data", data);
    }

    static Map<String, Object> fail(int code, String message) {
        return fail(code, message, null);
    }

    static Map<String, Object> fail(int code, String message, Object data) {
        return row("success", false, "code", code, "errorMsg", message, "data", data);
    }

    static Map<String, Object> row(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static long dayStart() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    private static String now() {
        return time(System.currentTimeMillis());
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02X", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
