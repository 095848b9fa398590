package stubserver;

import com.brilerix.im.model.TiLabelInfo;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.titransaction.TiTransaction;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import net.alvolia.meetyou.models.TiFileDescription;
import net.alvolia.meetyou.models.TiGuildInfo;
import net.alvolia.meetyou.models.TiGuildNotice;
import net.alvolia.meetyou.models.TiSceneSignupInfo;
import net.alvolia.meetyou.models.TiSearchModel;
import net.alvolia.meetyou.models.TiSubordinateInfo;
import net.alvolia.meetyou.models.TiUserInfo;

/**
 * Guilds (社群) in memory: members with titles and expiry, leaders, notices, files and pending
 * applications; the IM events 128-134 and 193-194, the push of event 135 to leaders, and the guild
 * web pages (/h5/...). Guilds are made with create() and join(), as an organiser does on the real
 * servers; applying and accepting go through the pages.
 */
public class Guilds {
    private static final int PAGE = 10;
    private static final long YEAR = 365L * 24 * 3600 * 1000;

    public static class Member {
        public final UserStore.User user;
        public final int memberId;
        public String title;
        public long expireDate;
        public boolean leader;

        Member(UserStore.User user, int memberId) {
            this.user = user;
            this.memberId = memberId;
        }
    }

    public static class Guild {
        public final long guildId;
        public final String name, region;
        public final TiLabelInfo industry;
        final LinkedHashMap<Long, Member> members = new LinkedHashMap<>();
        final ArrayList<TiGuildNotice> notices = new ArrayList<>();
        final ArrayList<TiGuildNotice> files = new ArrayList<>();
        final LinkedHashSet<Long> applicants = new LinkedHashSet<>();

        Guild(long guildId, String name, String region, TiLabelInfo industry) {
            this.guildId = guildId;
            this.name = name;
            this.region = region;
            this.industry = industry;
        }

        TiGuildInfo info(Member m) {
            TiGuildInfo info = new TiGuildInfo();
            info.guildId = guildId;
            info.guildName = name;
            info.region = region;
            info.industry = industry;
            if (m != null) {
                info.guildTitle = m.title;
                info.expireDate = m.expireDate;
                info.isLeader = m.leader;
            }
            return info;
        }
    }

    private static final LinkedHashMap<Long, Guild> guilds = new LinkedHashMap<>();
    private static final LinkedHashMap<Long, ArrayList<TiSubordinateInfo>> partners = new LinkedHashMap<>();
    private static final LinkedHashMap<Long, ArrayList<TiSceneSignupInfo>> signups = new LinkedHashMap<>();
    /**
     * The mobiles that event 134 sent an SMS to.
     */
    public static final ArrayList<Long> smsTo = new ArrayList<>();
    private static long nextGuildId = 1, nextNoticeId = 1;
    private static int nextMemberId = 1;

    public static synchronized Guild create(String name, String region, TiLabelInfo industry) {
        Guild g = new Guild(nextGuildId++, name, region, industry);
        guilds.put(g.guildId, g);
        return g;
    }

    /**
     * Makes the user a member (or updates the membership) and writes the user's guilds: the first
     * guild joined is the main one.
     */
    public static synchronized Member join(Guild g, UserStore.User user, String title, long expireDate, boolean leader) {
        Member m = g.members.get(user.userId);
        if (m == null) {
            m = new Member(user, nextMemberId++);
            g.members.put(user.userId, m);
        }
        m.title = title;
        m.expireDate = expireDate;
        m.leader = leader;
        g.applicants.remove(user.userId);
        StubServer.im().groups.guildMember(g.guildId, g.name, user.userId);
        TiUserInfo info = user.info;
        info.guilds = new ArrayList<>();
        info.isLeader = false;
        for (Guild each : guilds.values()) {
            Member mine = each.members.get(user.userId);
            if (mine != null) {
                info.guilds.add(each.info(mine));
                info.isLeader |= mine.leader;
            }
        }
        if (info.mainGuildId == null || info.mainGuildId <= 0)
            info.mainGuildId = g.guildId;
        info.isValidated = true;
        info.guildMemberId = m.memberId;
        return m;
    }

    public static synchronized void notice(Guild g, String content) {
        g.notices.add(item(content, null));
    }

    /**
     * Stores the file under files/guild/ where PREFIX_FILES_URL serves it.
     */
    public static void file(Guild g, String name, byte[] data) throws IOException {
        File dir = new File(StubServer.root(), "files/guild");
        dir.mkdirs();
        synchronized (Guilds.class) {
            String url = "/guild/" + nextNoticeId + "_" + name;
            Files.write(new File(dir, nextNoticeId + "_" + name).toPath(), data);
            TiFileDescription desc = new TiFileDescription();
            desc.fileUrl = url;
            desc.fileName = name;
            desc.fileLength = data.length;
            g.files.add(item(name, desc));
        }
    }

    public static synchronized void partner(UserStore.User of, UserStore.User partner, int memberType, int status) {
        TiSubordinateInfo s = new TiSubordinateInfo();
        s.userInfo = partner.info;
        s.memberType = memberType;
        s.status = status;
        list(partners, of.userId).add(s);
    }

    public static synchronized void checkin(UserStore.User user, TiSceneSignupInfo info) {
        list(signups, user.userId).add(info);
    }

    public static synchronized ArrayList<Long> applicants(Guild g) {
        return new ArrayList<>(g.applicants);
    }

    private static <T> ArrayList<T> list(Map<Long, ArrayList<T>> map, long userId) {
        ArrayList<T> list = map.get(userId);
        if (list == null)
            map.put(userId, list = new ArrayList<>());
        return list;
    }

    private static TiGuildNotice item(String content, TiFileDescription desc) {
        TiGuildNotice n = new TiGuildNotice();
        n.noticeId = nextNoticeId++;
        n.content = content;
        n.dateTime = System.currentTimeMillis();
        n.fileDesc = desc;
        return n;
    }

    /**
     * Method 1 events of the guilds; false for another event.
     */
    static synchronized boolean service(UserStore.User me, TiTransaction t, TiRequest r) {
        ArrayList<TiHeader> items = new ArrayList<>();
        switch (r.getEvent()) {
            // members, each with this guild alone in its guilds and its member id
            case 128: {
                Guild g = guilds.get(r.getHeader((byte) 9).getLong());
                if (g == null || !g.members.containsKey(me.userId)) {
                    t.sendResponse((byte) -5);
                    break;
                }
                // leaders first, then each title together, as the members screen groups them
                ArrayList<Member> sorted = new ArrayList<>(g.members.values());
                final ArrayList<String> titles = new ArrayList<>();
                for (Member m : sorted)
                    if (!titles.contains(m.title))
                        titles.add(m.title);
                sorted.sort((a, b) -> a.leader != b.leader ? (a.leader ? -1 : 1) : titles.indexOf(a.title) - titles.indexOf(b.title));
                for (Member m : sorted) {
                    TiUserInfo u = TiObjectConverter.getObject(TiUserInfo.class, TiObjectConverter.getBytes(m.user.info));
                    u.guilds = new ArrayList<>(Arrays.asList(g.info(m)));
                    u.guildMemberId = m.memberId;
                    items.add(new TiHeader((byte) 10, TiObjectConverter.getBytes(u)));
                }
                LogonPort.stream(t, items, false);
            }
            break;
            // leaders, by user id downwards
            case 129: {
                long last = r.getHeader((byte) 9).getLong();
                LinkedHashMap<Long, TiUserInfo> leaders = new LinkedHashMap<>();
                for (Guild g : guilds.values())
                    for (Member m : g.members.values())
                        if (m.leader && m.user.userId < last)
                            leaders.put(m.user.userId, m.user.info);
                ArrayList<Long> ids = new ArrayList<>(leaders.keySet());
                ids.sort(null);
                for (int i = ids.size() - 1; i >= 0 && items.size() < PAGE; i--)
                    items.add(new TiHeader((byte) 10, TiObjectConverter.getBytes(leaders.get(ids.get(i)))));
                LogonPort.stream(t, items, false);
            }
            break;
            // search (all conditions) and recommended (any condition), by guild id downwards
            case 130:
            case 131: {
                long last = r.getHeader((byte) 9).getLong();
                TiHeader h = r.getHeader((byte) 10);
                TiSearchModel model = h == null ? null
                        : TiObjectConverter.getObject(TiSearchModel.class, h.getValue());
                ArrayList<Guild> list = new ArrayList<>(guilds.values());
                for (int i = list.size() - 1; i >= 0 && items.size() < PAGE; i--) {
                    Guild g = list.get(i);
                    if (g.guildId < last && matches(g, model, r.getEvent() == 131))
                        items.add(new TiHeader((byte) 10, TiObjectConverter.getBytes(g.info(null))));
                }
                LogonPort.stream(t, items, false);
            }
            break;
            // notices / files, by id downwards; h9 is the next cursor
            case 132:
            case 133: {
                long last = r.getHeader((byte) 9).getLong();
                Guild g = guilds.get(r.getHeader((byte) 7).getLong());
                if (g == null || !g.members.containsKey(me.userId)) {
                    t.sendResponse((byte) -5);
                    break;
                }
                ArrayList<TiGuildNotice> list = r.getEvent() == 132 ? g.notices : g.files;
                long cursor = 0;
                for (int i = list.size() - 1; i >= 0 && items.size() < PAGE; i--) {
                    TiGuildNotice n = list.get(i);
                    if (n.noticeId < last) {
                        items.add(new TiHeader((byte) 10, TiObjectConverter.getBytes(n)));
                        cursor = n.noticeId;
                    }
                }
                page(t, items, cursor);
            }
            break;
            // SMS to members, by member id
            case 134: {
                Guild g = guilds.get(r.getHeader((byte) 2).getLong());
                if (g == null || !g.members.containsKey(me.userId)) {
                    t.sendResponse((byte) -5);
                    break;
                }
                for (TiHeader id : r.getHeaders((byte) 9))
                    for (Member m : g.members.values())
                        if (m.memberId == id.getInt() && smsTo.add(m.user.mobile))
                            StubServer.log("SMS to " + m.user.mobile + ": " + me.info.nickName + " 邀请您使用社群家 (" + g.name + ")");
                t.sendResponse((byte) -16);
            }
            break;
            // partners I recruited
            case 193:
                for (TiSubordinateInfo s : list(partners, me.userId))
                    items.add(new TiHeader((byte) 10, TiObjectConverter.getBytes(s)));
                LogonPort.stream(t, items, false);
                break;
            // my course check-ins, newest first; the cursor is a position in the list
            case 194: {
                long last = r.getHeader((byte) 9).getLong();
                ArrayList<TiSceneSignupInfo> list = list(signups, me.userId);
                long cursor = 0;
                for (int i = list.size() - 1; i >= 0 && items.size() < PAGE; i--) {
                    if (i + 1 < last) {
                        items.add(new TiHeader((byte) 10, TiObjectConverter.getBytes(list.get(i))));
                        cursor = i + 1;
                    }
                }
                page(t, items, cursor);
            }
            break;
            default:
                return false;
        }
        return true;
    }

    /**
     * The items in -13 responses, then -16 with the next cursor in h9.
     */
    private static void page(TiTransaction t, ArrayList<TiHeader> items, long cursor) {
        for (TiHeader item : items) {
            TiResponse rsp = t.buildResponse((byte) -13);
            rsp.addHeader(item);
            t.sendResponse(rsp);
        }
        TiResponse rsp = t.buildResponse((byte) -16);
        rsp.addHeader((byte) 9, cursor);
        t.sendResponse(rsp);
    }

    private static boolean matches(Guild g, TiSearchModel model, boolean any) {
        if (model == null)
            return !any;
        Boolean region = null, industry = null;
        if (model.homeTown != null && !model.homeTown.isEmpty())
            region = g.region != null && (g.region + "-").startsWith(String.join("-", model.homeTown) + "-");
        if (model.industry != null)
            industry = g.industry != null && (g.industry.labelId == model.industry.labelId || g.industry.parentId == model.industry.labelId);
        if (any)
            return Boolean.TRUE.equals(region) || Boolean.TRUE.equals(industry);
        return !Boolean.FALSE.equals(region) && !Boolean.FALSE.equals(industry);
    }

    /**
     * The user of a credential, hex(userId as 8 bytes, session), or null.
     */
    static UserStore.User user(String credential) {
        if (credential == null || credential.length() < 16)
            return null;
        byte[] b;
        try {
            b = TiHelperHex.getBytes(credential);
        } catch (RuntimeException e) {
            return null;
        }
        long id = 0;
        for (int i = 0; i < 8; i++)
            id = id << 8 | (b[i] & 0xff);
        UserStore.User user = StubServer.users().user(id);
        return user != null && Arrays.equals(user.session, Arrays.copyOfRange(b, 8, b.length)) ? user : null;
    }

    /**
     * The guild pages; false for another path.
     */
    static boolean page(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (!path.startsWith("/h5/"))
            return false;
        StringBuilder html = new StringBuilder();
        String title;
        synchronized (Guilds.class) {
            Guild g = q.containsKey("guildid") ? guilds.get(Long.parseLong(q.get("guildid")))
                    : q.containsKey("id") ? guilds.get(Long.parseLong(q.get("id"))) : null;
            String c = q.containsKey("c") ? q.get("c") : q.get("ctoken");
            UserStore.User me = user(c);
            Member lead = g == null || me == null ? null : g.members.get(me.userId);
            if (lead != null && !lead.leader)
                lead = null;
            switch (path.substring(4)) {
                case "guild":
                case "sharedguild":
                    if (g == null)
                        return notFound(ex);
                    title = g.name;
                    html.append("<p>地区: ").append(esc(g.region)).append("</p><p>行业: ")
                            .append(esc(g.industry == null ? "" : g.industry.labelName)).append("</p><p>成员: ")
                            .append(g.members.size()).append("</p>");
                    for (Member m : g.members.values())
                        if (m.leader)
                            html.append("<p>").append(esc(m.title)).append(": ").append(esc(m.user.info.nickName)).append("</p>");
                    if (!"true".equals(q.get("isjoin")))
                        html.append("<script>function apply(){location.href='/h5/apply?guildid=").append(g.guildId)
                                .append("&c='+jsObj.getToken();}</script><a href=\"javascript:apply()\">申请加入</a>");
                    break;
                case "apply":
                    if (g == null || me == null)
                        return notFound(ex);
                    title = "申请加入";
                    if (g.members.containsKey(me.userId)) {
                        html.append("<p>您已是成员</p>");
                    } else {
                        html.append("<p>已提交申请</p>");
                        if (g.applicants.add(me.userId)) {
                            for (Member m : g.members.values()) {
                                if (m.leader) {
                                    TiRequest push = new TiRequest((byte) 3);
                                    push.setEvent(135);
                                    push.addHeader((byte) 1, g.guildId);
                                    StubServer.im().notify(m.user, push);
                                }
                            }
                        }
                    }
                    break;
                case "checkdeal":
                    if (lead == null)
                        return notFound(ex);
                    title = "入会申请";
                    for (Long id : g.applicants) {
                        UserStore.User u = StubServer.users().user(id);
                        html.append("<p>").append(esc(u.info.nickName)).append(" <a href=\"/h5/accept?guildid=").append(g.guildId)
                                .append("&userid=").append(id).append("&c=").append(c).append("\">同意</a></p>");
                    }
                    break;
                case "accept": {
                    UserStore.User u = q.containsKey("userid") ? StubServer.users().user(Long.parseLong(q.get("userid"))) : null;
                    if (lead == null || u == null || !g.applicants.contains(u.userId))
                        return notFound(ex);
                    title = "入会申请";
                    join(g, u, "会员", System.currentTimeMillis() + YEAR, false);
                    TiRequest push = new TiRequest((byte) 3);
                    push.setEvent(1);
                    push.addHeader((byte) 10, TiObjectConverter.getBytes(u.info));
                    StubServer.im().notify(u, push);
                    html.append("<p>已同意 ").append(esc(u.info.nickName)).append("</p>");
                }
                break;
                case "sendnotice":
                    if (lead == null)
                        return notFound(ex);
                    title = "发布公告";
                    if (q.containsKey("content")) {
                        notice(g, q.get("content"));
                        html.append("<p>已发布</p>");
                    } else {
                        html.append("<form action=\"/h5/sendnotice\"><input type=\"hidden\" name=\"guildid\" value=\"").append(g.guildId)
                                .append("\"><input type=\"hidden\" name=\"c\" value=\"").append(c)
                                .append("\"><textarea name=\"content\"></textarea><input type=\"submit\" value=\"发布\"></form>");
                    }
                    break;
                case "guildset":
                    if (lead == null)
                        return notFound(ex);
                    title = "社群设置";
                    html.append("<p>").append(esc(g.name)).append("</p><p>地区: ").append(esc(g.region)).append("</p>");
                    break;
                case "payment": {
                    if (g == null)
                        return notFound(ex);
                    title = "缴纳会费";
                    html.append("<p>").append(esc(g.name)).append("</p><a href=\"weixin://wap/pay?guildid=").append(g.guildId)
                            .append("\">微信支付</a>");
                }
                break;
                case "zhihuigu":
                    title = "智慧谷";
                    for (Guild each : guilds.values())
                        html.append("<p><a href=\"/h5/guild?guildid=").append(each.guildId).append("&isjoin=")
                                .append(me != null && each.members.containsKey(me.userId)).append("\">").append(esc(each.name)).append("</a></p>");
                    break;
                case "zhihuitanglist":
                case "myzhihuitang":
                case "addzhihuitang":
                    if (me == null)
                        return notFound(ex);
                    title = "智慧馆";
                    html.append("<p>").append(esc(me.info.nickName)).append("</p>");
                    if (me.info.roomInfo != null)
                        html.append("<p>").append(esc(me.info.roomInfo.roomName)).append("</p>");
                    break;
                default:
                    return false;
            }
        }
        send(ex, 200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + html + "</body></html>");
        return true;
    }

    private static boolean notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "<html><body>not found</body></html>");
        return true;
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
