/*
 * StubActions: the actions of ApiStub, a stand-in for the app's PHP JSON API, for tests and the
 * local start. Every answer is computed on each request from the live data root (ApiStub.data()).
 *
 * stub-data.json top-level keys: ayarlar, bayiler, alt_kullanicilar, cekiciler, musteriler,
 * paketler (haklar: [{hizmet, limit}]), policeler, isler (jobs), bakiye_hareketleri, talepler,
 * duyurular, iller, ilceler, banka_hesaplari. A job (isler[]) holds id, police_id, cekici_id,
 * hizmet, tarih, varis_saati, is_durumu, adres, aciklama, hakedis, fiyat, notlar, son_konum and
 * durum_gecmisi; plaka, hizmet_veren, is_durumu_etiket etc. are derived from policy and driver.
 */
package com.example.atakasistans.stub;

import com.example.atakasistans.stub.ApiStub.ApiError;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Routes each request by file name to a handler that reads and edits the JSON collections in
 * ApiStub.data(), throwing ApiError with a status for unknown files or actions, missing or bad
 * fields and failed lookups. For bayi.php, cekici.php, musteri.php, talepler.php, me and logout,
 * signedIn first maps the Bearer token through stub.tokens to a role and user, and stores rol,
 * token and user on the Req for the handler. Bayi login is two-step: the six-digit code sits in
 * stub.otps under the dealer id, is also returned as debug_otp, and is removed once verified.
 */
final class StubActions {

    /** One request: file, action, merged query/body parameters and the Authorization header. */
    static final class Req {
        final String file, action, auth;
        final JsonObject p;
        String message = "İşlem başarılı.", rol, token;
        JsonObject user;

        Req(String file, String action, JsonObject p, String auth) {
            this.file = file;
            this.action = action == null ? "" : action;
            this.p = p;
            this.auth = auth;
        }
    }

    private static final Map<String, String> ETIKET = Map.of(
            "atandi", "Atandı", "onaylandi", "Onaylandı", "yola_cikildi", "Yola Çıkıldı",
            "devam_ediyor", "Devam Ediyor", "teslim_edildi", "Teslim Edildi", "iptal", "İptal");
    private static final Set<String> ACTIVE = Set.of("onaylandi", "yola_cikildi", "devam_ediyor");
    private static final Set<String> CLOSED = Set.of("teslim_edildi", "iptal");
    private static final Map<String, String> COLLECTION = Map.of("bayi", "bayiler", "cekici", "cekiciler", "musteri", "musteriler");
    private static final Map<String, List<String>> USER_KEYS = Map.of(
            "bayi", List.of("ad", "firma_adi", "yetkili", "email", "telefon"),
            "cekici", List.of("kullanici_adi", "ad", "soyad", "firma", "telefon"),
            "musteri", List.of("plaka", "isim_soyisim", "email", "telefon"));
    private static final String[] AYLAR = {"Ocak", "Şubat", "Mart", "Nisan", "Mayıs", "Haziran",
            "Temmuz", "Ağustos", "Eylül", "Ekim", "Kasım", "Aralık"};
    private static final DateTimeFormatter MIN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter SEC = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final ApiStub stub;

    StubActions(ApiStub stub) {
        this.stub = stub;
    }

    JsonElement dispatch(Req r) {
        switch (r.file) {
            case "auth.php": return auth(r);
            case "ortak.php": return ortak(r);
            case "bayi.php": signedIn(r, "bayi"); return bayi(r);
            case "cekici.php": signedIn(r, "cekici"); return cekici(r);
            case "musteri.php": signedIn(r, "musteri"); return musteri(r);
            case "talepler.php": signedIn(r, null); return talepler(r);
            default: throw new ApiError(404, "Bilinmeyen dosya: " + r.file);
        }
    }

    // ------------------------------------------------------------------ auth.php

    private JsonElement auth(Req r) {
        switch (r.action) {
            case "bayi-login": {
                JsonObject b = checkPassword(r, "bayiler", "ad", "Bayi adı veya şifre hatalı.");
                String kod = String.format("%06d", stub.random.nextInt(1_000_000));
                stub.otps.put(str(b, "id"), kod);
                r.message = "Doğrulama kodu gönderildi.";
                return jo("needs_otp", true, "debug_otp", kod);
            }
            case "bayi-verify-otp": {
                String ad = norm(need(r, "ad")), kod = need(r, "kod");
                JsonObject b = find("bayiler", o -> ad.equals(norm(str(o, "ad"))));
                if (b == null || !kod.equals(stub.otps.get(str(b, "id")))) {
                    throw new ApiError(200, "Doğrulama kodu hatalı veya süresi dolmuş.");
                }
                stub.otps.remove(str(b, "id"));
                return issueToken(r, "bayi", b);
            }
            case "cekici-login":
                return issueToken(r, "cekici", checkPassword(r, "cekiciler", "kullanici_adi", "Kullanıcı adı veya şifre hatalı."));
            case "musteri-login":
                return issueToken(r, "musteri", checkPassword(r, "musteriler", "plaka", "Plaka veya şifre hatalı."));
            case "me":
                signedIn(r, null);
                return userJson(r.rol, r.user);
            case "logout":
                signedIn(r, null);
                stub.tokens.remove(r.token);
                r.message = "Çıkış yapıldı.";
                return null;
            default: throw unknown(r);
        }
    }

    /** The user whose login name matches (spaces dropped, case ignored) and whose sifre is right. */
    private JsonObject checkPassword(Req r, String coll, String nameKey, String error) {
        String name = norm(need(r, nameKey)), sifre = need(r, "sifre");
        JsonObject u = find(coll, o -> name.equals(norm(str(o, nameKey))));
        if (u == null || !sifre.equals(str(u, "sifre"))) throw new ApiError(200, error);
        return u;
    }

    private JsonElement issueToken(Req r, String rol, JsonObject user) {
        byte[] b = new byte[24];
        stub.random.nextBytes(b);
        String token = HexFormat.of().formatHex(b);
        stub.tokens.put(token, new String[]{rol, str(user, "id")});
        r.message = "Giriş başarılı.";
        return jo("token", token, "user", userJson(rol, user));
    }

    /** 401 without a known token, 403 when the token's role is not the one required. */
    private void signedIn(Req r, String rol) {
        String t = r.auth != null && r.auth.regionMatches(true, 0, "Bearer ", 0, 7) ? r.auth.substring(7).trim() : null;
        String[] who = t == null || t.isEmpty() ? null : stub.tokens.get(t);
        JsonObject user = who == null ? null : byId(COLLECTION.get(who[0]), who[1]);
        if (user == null) throw new ApiError(401, "Oturum geçersiz. Lütfen tekrar giriş yapın.");
        if (rol != null && !rol.equals(who[0])) throw new ApiError(403, "Bu işlem için yetkiniz yok.");
        r.rol = who[0];
        r.token = t;
        r.user = user;
    }

    private static JsonObject userJson(String rol, JsonObject u) {
        JsonObject o = jo("id", u.get("id"), "rol", rol);
        USER_KEYS.get(rol).forEach(k -> copy(u, o, k));
        return o;
    }

    private static String displayName(String rol, JsonObject u) {
        return "bayi".equals(rol) ? str(u, "firma_adi") : "cekici".equals(rol) ? fullName(u) : str(u, "isim_soyisim");
    }

    private JsonObject profil(Req r) {
        JsonObject o = without(r.user, "sifre");
        o.addProperty("rol", r.rol);
        return o;
    }

    // ------------------------------------------------------------------ ortak.php

    private JsonElement ortak(Req r) {
        switch (r.action) {
            case "iller": return list(all("iller"));
            case "ilceler": {
                String ilId = need(r, "il_id");
                if (byId("iller", ilId) == null) throw new ApiError(404, "İl bulunamadı.");
                return list(where("ilceler", x -> eq(x, "il_id", ilId)));
            }
            case "paketler": return list(map(all("paketler"), p -> paketJson(p, null, false)));
            case "paket-detay": {
                JsonObject p = byId("paketler", need(r, "id"));
                if (p == null) throw new ApiError(404, "Paket bulunamadı.");
                return paketJson(p, null, true);
            }
            case "duyurular": return duyurular(Set.of("herkes"));
            default: throw unknown(r);
        }
    }

    // ------------------------------------------------------------------ bayi.php

    private JsonElement bayi(Req r) {
        String bid = str(r.user, "id");
        List<JsonObject> pols = where("policeler", p -> eq(p, "bayi_id", bid));
        sortDesc(pols, "olusturma_tarihi");
        switch (r.action) {
            case "dashboard": {
                String ay = YearMonth.now().toString();
                List<JsonObject> buAy = filter(pols, p -> nz(str(p, "olusturma_tarihi")).startsWith(ay) && !"iptal".equals(polDurum(p)));
                return jo("bakiye", money(sum(hareketler(bid), "tutar")),
                        "police_sayisi", pols.size(),
                        "aktif_police", filter(pols, p -> "aktif".equals(polDurum(p))).size(),
                        "bu_ay_police", buAy.size(),
                        "bu_ay_ciro", money(sum(buAy, "fiyat")),
                        "bekleyen_talepler", where("talepler", t -> owns(t, "bayi", bid) && !"kapali".equals(str(t, "durum"))).size(),
                        "acik_aktivite", filter(jobsOf(pols), j -> !closed(j)).size(),
                        "son_policeler", arr(map(head(pols, 5), this::policeRow)),
                        "son_hareketler", arr(head(hareketler(bid), 5)));
            }
            case "profil": return profil(r);
            case "profil-guncelle": {
                int n = 0;
                for (String k : List.of("telefon", "email", "adres", "yetkili", "il", "ilce")) {
                    if (str(r.p, k) == null) continue;
                    r.user.addProperty(k, str(r.p, k).trim());
                    n++;
                }
                if (n == 0) throw new ApiError(422, "Güncellenecek alan yok.");
                r.message = "Profil güncellendi.";
                return profil(r);
            }
            case "sifre-degistir": {
                String eski = need(r, "eski_sifre"), yeni = need(r, "yeni_sifre");
                if (!eski.equals(str(r.user, "sifre"))) throw new ApiError(200, "Mevcut şifre hatalı.");
                if (yeni.length() < 6) throw new ApiError(422, "Yeni şifre en az 6 karakter olmalı.");
                r.user.addProperty("sifre", yeni);
                r.message = "Şifreniz güncellendi.";
                return null;
            }
            case "siparisler": {
                String q = lower(param(r, "arama")), durum = param(r, "durum");
                return page(filter(map(pols, this::policeRow), o -> (durum == null || durum.equals(str(o, "durum")))
                        && (q == null || lower(nz(str(o, "police_no"))).contains(q) || lower(nz(str(o, "isim_soyisim"))).contains(q)
                        || norm(str(o, "plaka")).contains(norm(q)))), r, 20);
            }
            case "siparis-detay": {
                String id = need(r, "id");
                JsonObject pol = filter(pols, p -> eq(p, "id", id)).stream().findFirst()
                        .orElseThrow(() -> new ApiError(404, "Poliçe bulunamadı."));
                JsonObject o = policeRow(pol);
                copy(pol, o, "fiyat", "notlar", "olusturma_tarihi");
                o.addProperty("kullanilan_hizmet", used(pol, null));
                JsonObject m = byId("musteriler", str(pol, "musteri_id"));
                if (m != null) o.add("musteri", jo("isim_soyisim", m.get("isim_soyisim"), "telefon", m.get("telefon"), "email", m.get("email")));
                JsonObject pak = byId("paketler", str(pol, "paket_id"));
                if (pak != null) o.add("paket", paketJson(pak, pol, false));
                o.add("aktiviteler", arr(map(jobsOf(List.of(pol)), this::jobListRow)));
                return o;
            }
            case "aktiviteler": return page(map(jobsOf(pols), this::jobListRow), r, 20);
            case "bakiye": {
                List<JsonObject> h = hareketler(bid);
                BigDecimal yukleme = sum(filter(h, x -> dec(x, "tutar").signum() > 0), "tutar");
                BigDecimal harcama = sum(filter(h, x -> dec(x, "tutar").signum() < 0), "tutar").negate();
                return jo("bakiye", money(yukleme.subtract(harcama)), "toplam_yukleme", money(yukleme),
                        "toplam_harcama", money(harcama), "hareket_sayisi", h.size(), "son_hareketler", arr(head(h, 5)));
            }
            case "bakiye-hareketleri": return page(hareketler(bid), r, 20);
            case "paketler":
                return list(map(all("paketler"), pak -> {
                    JsonObject o = paketJson(pak, null, false);
                    o.addProperty("satilan_police", filter(pols, p -> eq(p, "paket_id", str(pak, "id")) && !"iptal".equals(polDurum(p))).size());
                    return o;
                }));
            case "raporlar": return rapor(pols, param(r, "yil"));
            case "duyurular": return duyurular(Set.of("herkes", "bayi"));
            case "alt-kullanicilar": return list(map(where("alt_kullanicilar", u -> eq(u, "bayi_id", bid)), u -> without(u, "sifre", "bayi_id")));
            default: throw unknown(r);
        }
    }

    /** Per-month count and sum of the year's sold (not cancelled) policies, by olusturma_tarihi. */
    private JsonObject rapor(List<JsonObject> pols, String yilParam) {
        int yil;
        try {
            yil = yilParam == null ? LocalDate.now().getYear() : Integer.parseInt(yilParam);
        } catch (NumberFormatException e) {
            throw new ApiError(422, "Geçersiz yıl.");
        }
        List<JsonObject> sold = filter(pols, p -> date(str(p, "olusturma_tarihi")) != null
                && date(str(p, "olusturma_tarihi")).getYear() == yil && !"iptal".equals(polDurum(p)));
        JsonArray aylar = new JsonArray();
        for (int i = 1; i <= 12; i++) {
            int ay = i;
            List<JsonObject> m = filter(sold, p -> date(str(p, "olusturma_tarihi")).getMonthValue() == ay);
            aylar.add(jo("baslik", AYLAR[i - 1], "ay", i, "police_sayisi", m.size(), "tutar", money(sum(m, "fiyat"))));
        }
        return jo("yil", yil, "toplam_police", sold.size(), "toplam_tutar", money(sum(sold, "fiyat")), "aylar", aylar);
    }

    private List<JsonObject> hareketler(String bid) {
        List<JsonObject> h = where("bakiye_hareketleri", x -> eq(x, "bayi_id", bid));
        sortDesc(h, "tarih");
        return map(h, x -> without(x, "bayi_id"));
    }

    // ------------------------------------------------------------------ cekici.php

    private JsonElement cekici(Req r) {
        List<JsonObject> jobs = where("isler", j -> eq(j, "cekici_id", str(r.user, "id")));
        switch (r.action) {
            case "profil": return profil(r);
            case "ozet": {
                String ay = YearMonth.now().toString();
                List<JsonObject> teslim = filter(jobs, j -> "teslim_edildi".equals(durum(j)));
                return jo("toplam_is", jobs.size(),
                        "bu_ay_is", filter(jobs, j -> nz(str(j, "tarih")).startsWith(ay)).size(),
                        "aktif_is", filter(jobs, j -> !closed(j)).size(),
                        "tamamlanan_is", teslim.size(),
                        "toplam_hakedis", money(sum(teslim, "hakedis")));
            }
            case "isler": {
                String d = lower(param(r, "durum"));
                List<JsonObject> rows = filter(jobs, j -> d == null || ("aktif".equals(d) ? !closed(j)
                        : "kapali".equals(d) ? closed(j) : d.equals(durum(j))));
                return page(map(rows, j -> {
                    JsonObject o = jobBase(j);
                    copy(j, o, "adres");
                    return o;
                }), r, 100);
            }
            case "is-detay": return jo("is", jobDetail(ownJob(jobs, need(r, "id"))));
            case "is-durum-guncelle": {
                String id = need(r, "aktivite_id"), yeni = lower(need(r, "durum"));
                if (!ETIKET.containsKey(yeni)) throw new ApiError(422, "Geçersiz durum: " + yeni);
                JsonObject job = ownJob(jobs, id);
                if (closed(job)) throw new ApiError(409, "Bu iş kapanmış, durumu değiştirilemez.");
                Double lat = num(r, "latitude"), lng = num(r, "longitude");
                job.addProperty("is_durumu", yeni);
                if ("devam_ediyor".equals(yeni) && nz(str(job, "varis_saati")).isBlank()) {
                    job.addProperty("varis_saati", LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")));
                }
                JsonObject h = jo("durum", yeni, "etiket", ETIKET.get(yeni), "tarih", LocalDateTime.now().format(MIN));
                if (lat != null && lng != null) {
                    h.addProperty("latitude", lat);
                    h.addProperty("longitude", lng);
                    storePosition(r.user, job, position(r, lat, lng));
                }
                if (param(r, "aciklama") != null) h.addProperty("aciklama", param(r, "aciklama"));
                if (!(job.get("durum_gecmisi") instanceof JsonArray)) job.add("durum_gecmisi", new JsonArray());
                job.getAsJsonArray("durum_gecmisi").add(h);
                r.message = "İş durumu güncellendi: " + ETIKET.get(yeni);
                return jo("is", jobDetail(job));
            }
            case "konum-gonder": {
                Double lat = num(r, "latitude"), lng = num(r, "longitude");
                if (lat == null || lng == null) throw new ApiError(422, "Eksik alan: latitude/longitude");
                if (Math.abs(lat) > 90 || Math.abs(lng) > 180) throw new ApiError(422, "Geçersiz koordinat.");
                String aid = param(r, "aktivite_id");
                JsonObject job = aid == null ? null : filter(jobs, j -> eq(j, "id", aid)).stream().findFirst().orElse(null);
                JsonObject pos = position(r, lat, lng);
                storePosition(r.user, job, pos);
                JsonObject o = pos.deepCopy();
                o.add("aktivite_id", job == null ? JsonNull.INSTANCE : job.get("id"));
                r.message = "Konum kaydedildi.";
                return o;
            }
            default: throw unknown(r);
        }
    }

    private static JsonObject position(Req r, double lat, double lng) {
        JsonObject pos = jo("latitude", lat, "longitude", lng);
        for (String k : List.of("hiz", "yon", "dogruluk")) if (num(r, k) != null) pos.addProperty(k, num(r, k));
        pos.addProperty("tarih", LocalDateTime.now().format(SEC));
        return pos;
    }

    /** The latest position goes to cekiciler[].son_konum and, for the driver's own job, isler[].son_konum. */
    private static void storePosition(JsonObject driver, JsonObject job, JsonObject pos) {
        driver.add("son_konum", pos.deepCopy());
        if (job != null) job.add("son_konum", pos.deepCopy());
    }

    private static JsonObject ownJob(List<JsonObject> jobs, String id) {
        return filter(jobs, j -> eq(j, "id", id)).stream().findFirst().orElseThrow(() -> new ApiError(404, "İş bulunamadı."));
    }

    private JsonObject jobDetail(JsonObject job) {
        JsonObject o = jobBase(job);
        JsonObject pol = byId("policeler", str(job, "police_id"));
        copy(pol, o, "police_no", "marka_model");
        JsonObject c = byId("cekiciler", str(job, "cekici_id"));
        if (c != null) o.addProperty("hizmet_veren", hizmetVeren(c));
        JsonObject m = pol == null ? null : byId("musteriler", str(pol, "musteri_id"));
        if (m != null) {
            o.add("musteri_adi", m.get("isim_soyisim"));
            o.add("musteri_telefon", m.get("telefon"));
        }
        copy(job, o, "adres", "aciklama", "hakedis", "fiyat", "notlar");
        if (obj(job, "son_konum") != null) copy(job, o, "son_konum");
        JsonArray g = new JsonArray();
        if (job.get("durum_gecmisi") instanceof JsonArray) {
            for (JsonElement e : job.getAsJsonArray("durum_gecmisi")) {
                if (!e.isJsonObject()) continue;
                JsonObject h = e.getAsJsonObject().deepCopy();
                h.addProperty("etiket", etiket(str(h, "durum")));
                g.add(h);
            }
        }
        o.add("durum_gecmisi", g);
        return o;
    }

    // ------------------------------------------------------------------ musteri.php

    private JsonElement musteri(Req r) {
        List<JsonObject> pols = where("policeler", p -> eq(p, "musteri_id", str(r.user, "id")));
        switch (r.action) {
            case "policelerim":
                return list(map(pols, p -> {
                    JsonObject o = policeRow(p);
                    o.addProperty("kullanilan_hizmet", used(p, null));
                    copy(p, o, "fiyat", "notlar");
                    return o;
                }));
            case "police-detay": {
                String id = param(r, "id");
                JsonObject pol = id == null ? current(pols) : filter(pols, p -> eq(p, "id", id)).stream().findFirst().orElse(null);
                if (pol == null) throw new ApiError(404, "Poliçe bulunamadı.");
                JsonObject o = policeRow(pol);
                o.addProperty("kullanilan_hizmet", used(pol, null));
                List<JsonObject> pj = jobsOf(List.of(pol));
                JsonObject open = openJob(pj);
                if (open != null) {
                    JsonObject a = jobBase(open);
                    driverInfo(a, open);
                    JsonObject pos = jobPosition(open);
                    if (pos != null) {
                        putPosition(o, pos);
                        putPosition(a, pos);
                    }
                    o.add("aktif_is", a);
                }
                JsonObject pak = byId("paketler", str(pol, "paket_id"));
                if (pak != null) o.add("paket", paketJson(pak, pol, true));
                o.add("aktiviteler", arr(map(pj, j -> jo("id", j.get("id"), "tarih", j.get("tarih"), "hizmet", j.get("hizmet"),
                        "durum", etiket(durum(j)), "is_durumu", durum(j)))));
                return jo("police", o);
            }
            case "aktiviteler":
                return list(map(jobsOf(pols), j -> {
                    JsonObject o = jobListRow(j);
                    JsonObject pos = jobPosition(j);
                    if (pos != null) putPosition(o, pos);
                    return o;
                }));
            case "acil": {
                JsonObject ayar = obj(stub.data(), "ayarlar");
                JsonObject o = jo("acil_hat", str(ayar, "acil_telefon"));
                copy(ayar, o, "destek_eposta", "calisma_saatleri");
                JsonArray numaralar = new JsonArray();
                numaralar.add(jo("ad", "Acil Yardım Hattı", "telefon", str(ayar, "acil_telefon")));
                JsonObject pol = current(pols);
                if (pol != null) {
                    copy(policeRow(pol), o, "police_no", "paket_adi", "kalan_gun");
                    o.addProperty("police_durumu", polDurum(pol));
                }
                JsonObject bayi = byId("bayiler", str(r.user, "bayi_id"));
                if (bayi != null) {
                    o.add("bayi_adi", bayi.get("firma_adi"));
                    o.add("bayi_telefon", bayi.get("telefon"));
                    numaralar.add(jo("ad", bayi.get("firma_adi"), "telefon", bayi.get("telefon")));
                }
                JsonObject open = openJob(jobsOf(pols));
                JsonObject c = open == null ? null : byId("cekiciler", str(open, "cekici_id"));
                if (c != null) {
                    JsonObject a = jobBase(open);
                    driverInfo(a, open);
                    o.add("aktif_is", a);
                    numaralar.add(jo("ad", "Çekici: " + fullName(c), "telefon", c.get("telefon")));
                }
                o.add("numaralar", numaralar);
                return o;
            }
            case "haklar": {
                JsonObject pol = current(pols);
                if (pol == null) throw new ApiError(404, "Poliçe bulunamadı.");
                JsonObject pak = byId("paketler", str(pol, "paket_id"));
                return jo("police_no", pol.get("police_no"), "paket_adi", pak == null ? null : pak.get("paket_adi"),
                        "kayitlar", pak == null ? new JsonArray() : haklar(pak, pol));
            }
            default: throw unknown(r);
        }
    }

    /** The customer's first policy still in force, else the first one, else null. */
    private static JsonObject current(List<JsonObject> pols) {
        return pols.stream().filter(p -> "aktif".equals(polDurum(p))).findFirst().orElse(pols.isEmpty() ? null : pols.get(0));
    }

    /** The first active (onaylandi/yola_cikildi/devam_ediyor) job, else the first one not closed. */
    private static JsonObject openJob(List<JsonObject> jobs) {
        return jobs.stream().filter(j -> ACTIVE.contains(durum(j))).findFirst()
                .orElse(jobs.stream().filter(j -> !closed(j)).findFirst().orElse(null));
    }

    /**
     * The driver position shown for a job: none when closed; for an active job the driver's latest
     * position (cekiciler[].son_konum, falling back to isler[].son_konum); otherwise the job's own.
     */
    private JsonObject jobPosition(JsonObject job) {
        if (closed(job)) return null;
        JsonObject dp = ACTIVE.contains(durum(job)) ? obj(byId("cekiciler", str(job, "cekici_id")), "son_konum") : null;
        return dp != null ? dp : obj(job, "son_konum");
    }

    private static void putPosition(JsonObject o, JsonObject pos) {
        o.add("cekici_latitude", pos.get("latitude"));
        o.add("cekici_longitude", pos.get("longitude"));
        if (pos.has("tarih")) o.add("cekici_konum_tarihi", pos.get("tarih"));
    }

    // ------------------------------------------------------------------ talepler.php

    private JsonElement talepler(Req r) {
        String uid = str(r.user, "id");
        switch (r.action) {
            case "liste": {
                String tur = param(r, "tur");
                List<JsonObject> rows = where("talepler", t -> owns(t, r.rol, uid) && (tur == null || tur.equals(str(t, "tur"))));
                sortDesc(rows, "tarih");
                return list(map(rows, t -> {
                    JsonObject o = new JsonObject();
                    copy(t, o, "id", "tur", "baslik", "durum", "tarih");
                    o.addProperty("mesaj_sayisi", t.get("mesajlar") instanceof JsonArray ? t.getAsJsonArray("mesajlar").size() : 0);
                    return o;
                }));
            }
            case "detay": return without(ownTalep(r, uid, need(r, "id")), "sahip_rol", "sahip_id");
            case "olustur": {
                String baslik = need(r, "baslik"), mesaj = need(r, "mesaj");
                JsonObject t = jo("id", newId("talepler"), "sahip_rol", r.rol, "sahip_id", r.user.get("id"),
                        "tur", param(r, "tur") == null ? "genel" : param(r, "tur"), "baslik", baslik, "durum", "acik",
                        "tarih", LocalDateTime.now().format(MIN));
                Set<String> reserved = Set.of("action", "id", "sahip_rol", "sahip_id", "tur", "baslik", "mesaj", "durum", "tarih", "mesajlar");
                r.p.entrySet().stream().filter(e -> !reserved.contains(e.getKey()) && e.getValue().isJsonPrimitive())
                        .forEach(e -> t.add(e.getKey(), e.getValue()));
                JsonArray mesajlar = new JsonArray();
                mesajlar.add(mesaj(displayName(r.rol, r.user), mesaj));
                t.add("mesajlar", mesajlar);
                collection("talepler").add(t);
                r.message = "Talebiniz oluşturuldu.";
                return jo("id", t.get("id"));
            }
            case "mesaj-ekle": {
                String id = need(r, "talep_id"), mesaj = need(r, "mesaj");
                JsonObject t = ownTalep(r, uid, id);
                if ("kapali".equals(str(t, "durum"))) throw new ApiError(409, "Kapalı talebe mesaj eklenemez.");
                if (!(t.get("mesajlar") instanceof JsonArray)) t.add("mesajlar", new JsonArray());
                t.getAsJsonArray("mesajlar").add(mesaj(displayName(r.rol, r.user), mesaj));
                r.message = "Mesajınız eklendi.";
                return jo("id", t.get("id"), "mesaj_sayisi", t.getAsJsonArray("mesajlar").size());
            }
            case "banka-hesaplar": return list(all("banka_hesaplari"));
            default: throw unknown(r);
        }
    }

    private JsonObject ownTalep(Req r, String uid, String id) {
        JsonObject t = find("talepler", x -> owns(x, r.rol, uid) && eq(x, "id", id));
        if (t == null) throw new ApiError(404, "Talep bulunamadı.");
        return t;
    }

    private static boolean owns(JsonObject t, String rol, String uid) {
        return rol.equals(str(t, "sahip_rol")) && eq(t, "sahip_id", uid);
    }

    private static JsonObject mesaj(String gonderen, String mesaj) {
        return jo("gonderen", gonderen, "mesaj", mesaj, "tarih", LocalDateTime.now().format(MIN));
    }

    // ------------------------------------------------------------------ shared views

    private JsonObject policeRow(JsonObject p) {
        JsonObject o = new JsonObject();
        copy(p, o, "id", "police_no", "plaka");
        copy(byId("musteriler", str(p, "musteri_id")), o, "isim_soyisim");
        copy(byId("paketler", str(p, "paket_id")), o, "paket_adi");
        copy(p, o, "marka_model", "baslangic_tarihi", "bitis_tarihi");
        LocalDate bitis = date(str(p, "bitis_tarihi"));
        if (bitis != null) o.addProperty("kalan_gun", ChronoUnit.DAYS.between(LocalDate.now(), bitis));
        o.addProperty("durum", polDurum(p));
        return o;
    }

    /** "iptal" when cancelled, "suresi_doldu" when bitis_tarihi is before today, else "aktif". */
    private static String polDurum(JsonObject p) {
        if ("iptal".equals(str(p, "durum"))) return "iptal";
        LocalDate b = date(str(p, "bitis_tarihi"));
        return b != null && b.isBefore(LocalDate.now()) ? "suresi_doldu" : "aktif";
    }

    /** Jobs on the policy that were not cancelled, optionally only of one service. */
    private int used(JsonObject pol, String hizmet) {
        return filter(jobsOf(List.of(pol)), j -> !"iptal".equals(durum(j)) && (hizmet == null || hizmet.equals(str(j, "hizmet")))).size();
    }

    private JsonObject paketJson(JsonObject pak, JsonObject pol, boolean withAciklama) {
        JsonObject o = new JsonObject();
        copy(pak, o, "id", "paket_adi");
        if (pol == null) copy(pak, o, "fiyat");
        copy(pak, o, "sure_ay");
        if (withAciklama) copy(pak, o, "aciklama");
        o.add("haklar", haklar(pak, pol));
        return o;
    }

    /** The package's rights; with a policy also kullanilan (its non-cancelled jobs of that service) and kalan. */
    private JsonArray haklar(JsonObject pak, JsonObject pol) {
        JsonArray out = new JsonArray();
        if (!(pak.get("haklar") instanceof JsonArray)) return out;
        for (JsonElement e : pak.getAsJsonArray("haklar")) {
            if (!e.isJsonObject()) continue;
            JsonObject hak = e.getAsJsonObject();
            int limit = dec(hak, "limit").intValue();
            JsonObject o = jo("baslik", str(hak, "hizmet"), "limit", limit);
            if (pol != null) {
                int k = used(pol, str(hak, "hizmet"));
                o.addProperty("kullanilan", k);
                o.addProperty("kalan", Math.max(0, limit - k));
            }
            out.add(o);
        }
        return out;
    }

    /** Jobs on the given policies, newest first. */
    private List<JsonObject> jobsOf(List<JsonObject> pols) {
        Set<String> ids = pols.stream().map(p -> str(p, "id")).collect(Collectors.toSet());
        List<JsonObject> jobs = where("isler", j -> ids.contains(str(j, "police_id")));
        sortDesc(jobs, "tarih");
        return jobs;
    }

    private JsonObject jobBase(JsonObject j) {
        String plaka = str(j, "plaka") != null ? str(j, "plaka") : str(byId("policeler", str(j, "police_id")), "plaka");
        JsonObject o = jo("id", j.get("id"), "plaka", plaka);
        copy(j, o, "hizmet", "tarih", "varis_saati");
        o.addProperty("is_durumu", durum(j));
        o.addProperty("is_durumu_etiket", etiket(durum(j)));
        return o;
    }

    private JsonObject jobListRow(JsonObject j) {
        JsonObject o = jobBase(j);
        copy(byId("policeler", str(j, "police_id")), o, "police_no");
        driverInfo(o, j);
        return o;
    }

    /** hizmet_veren, cekici_adi, cekici_telefon: only when a driver is assigned. */
    private void driverInfo(JsonObject o, JsonObject job) {
        JsonObject c = byId("cekiciler", str(job, "cekici_id"));
        if (c == null) return;
        o.addProperty("hizmet_veren", hizmetVeren(c));
        o.addProperty("cekici_adi", fullName(c));
        o.add("cekici_telefon", c.get("telefon"));
    }

    private static String hizmetVeren(JsonObject c) { return str(c, "firma") != null ? str(c, "firma") : fullName(c); }
    private static String fullName(JsonObject u) { return (nz(str(u, "ad")) + " " + nz(str(u, "soyad"))).trim(); }

    private JsonObject duyurular(Set<String> hedef) {
        List<JsonObject> rows = where("duyurular", x -> hedef.contains(nz(str(x, "hedef"))));
        sortDesc(rows, "tarih");
        return list(rows);
    }

    // ------------------------------------------------------------------ helpers

    private JsonArray collection(String key) {
        if (!(stub.data().get(key) instanceof JsonArray)) stub.data().add(key, new JsonArray());
        return stub.data().getAsJsonArray(key);
    }

    private List<JsonObject> all(String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : collection(key)) if (e.isJsonObject()) out.add(e.getAsJsonObject());
        return out;
    }

    private List<JsonObject> where(String key, Predicate<JsonObject> f) { return filter(all(key), f); }
    private JsonObject find(String key, Predicate<JsonObject> f) { return all(key).stream().filter(f).findFirst().orElse(null); }
    private JsonObject byId(String key, String id) { return id == null ? null : find(key, o -> eq(o, "id", id)); }
    private long newId(String key) { return all(key).stream().mapToLong(o -> dec(o, "id").longValue()).max().orElse(0) + 1; }
    private static <T> List<T> filter(List<T> l, Predicate<T> f) { return l.stream().filter(f).collect(Collectors.toList()); }

    private static <R> List<R> map(List<JsonObject> l, Function<JsonObject, R> f) {
        return l.stream().map(f).collect(Collectors.toList());
    }

    private static List<JsonObject> head(List<JsonObject> l, int n) { return l.subList(0, Math.min(n, l.size())); }

    /** Builds an object from key/value pairs, leaving out null values. */
    static JsonObject jo(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v == null) continue;
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    /** A primitive as text; numbers without trailing zeros, so 101 and 101.0 compare equal. */
    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || !e.isJsonPrimitive()) return null;
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isNumber() ? p.getAsBigDecimal().stripTrailingZeros().toPlainString() : p.getAsString();
    }

    private static JsonObject obj(JsonObject o, String k) {
        return o != null && o.get(k) instanceof JsonObject ? o.getAsJsonObject(k) : null;
    }

    private static boolean eq(JsonObject o, String k, String v) { return v != null && v.equals(str(o, k)); }
    private static String durum(JsonObject job) { return nz(lower(str(job, "is_durumu"))); }
    private static boolean closed(JsonObject job) { return CLOSED.contains(durum(job)); }
    private static String etiket(String durum) { return durum == null ? null : ETIKET.getOrDefault(durum, durum); }

    private static String param(Req r, String k) {
        String s = str(r.p, k);
        return s == null || s.isBlank() ? null : s.trim();
    }

    private static String need(Req r, String k) {
        String s = param(r, k);
        if (s == null) throw new ApiError(422, "Eksik alan: " + k);
        return s;
    }

    private static Double num(Req r, String k) {
        try {
            return param(r, k) == null ? null : Double.valueOf(param(r, k).replace(',', '.'));
        } catch (NumberFormatException e) {
            throw new ApiError(422, "Geçersiz sayı: " + k);
        }
    }

    /** {"kayitlar": one page, "toplam": all rows, "sayfa", "limit"}. */
    private static JsonObject page(List<JsonObject> rows, Req r, int defLimit) {
        int sayfa = positive(param(r, "sayfa"), 1), limit = positive(param(r, "limit"), defLimit);
        int from = (int) Math.min((long) (sayfa - 1) * limit, rows.size());
        JsonObject o = jo("kayitlar", arr(rows.subList(from, (int) Math.min((long) from + limit, rows.size()))), "toplam", rows.size());
        o.addProperty("sayfa", sayfa);
        o.addProperty("limit", limit);
        return o;
    }

    private static int positive(String s, int def) {
        try {
            return s == null || Integer.parseInt(s) < 1 ? def : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static JsonObject list(List<JsonObject> rows) { return jo("kayitlar", arr(rows), "toplam", rows.size()); }

    private static JsonArray arr(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        rows.forEach(a::add);
        return a;
    }

    private static JsonObject without(JsonObject src, String... keys) {
        JsonObject o = src.deepCopy();
        for (String k : keys) o.remove(k);
        return o;
    }

    private static void copy(JsonObject src, JsonObject dst, String... keys) {
        for (String k : keys) if (src != null && src.has(k)) dst.add(k, src.get(k).deepCopy());
    }

    private static void sortDesc(List<JsonObject> rows, String key) {
        rows.sort(Comparator.comparing((JsonObject o) -> nz(str(o, key))).reversed());
    }

    private static BigDecimal dec(JsonObject o, String k) {
        try {
            return str(o, k) == null ? BigDecimal.ZERO : new BigDecimal(str(o, k));
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private static BigDecimal sum(List<JsonObject> rows, String k) {
        return rows.stream().map(o -> dec(o, k)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** Whole amounts as integers, others with two decimals. */
    private static JsonPrimitive money(BigDecimal b) {
        return b.stripTrailingZeros().scale() <= 0 ? new JsonPrimitive(b.longValue()) : new JsonPrimitive(b.setScale(2, RoundingMode.HALF_UP));
    }

    private static LocalDate date(String s) {
        try {
            return s == null || s.length() < 10 ? null : LocalDate.parse(s.substring(0, 10));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String nz(String s) { return s == null ? "" : s; }
    private static String lower(String s) { return s == null ? null : s.toLowerCase(Locale.ROOT); }

    /** Login names and plates compared without spaces and case: " 34abc123 " matches "34ABC123". */
    private static String norm(String s) { return s == null ? "" : s.replaceAll("\\s+", "").toUpperCase(Locale.ROOT); }
    private static ApiError unknown(Req r) { return new ApiError(404, "Bilinmeyen işlem: " + r.action); }
}
