/*
 * Holds the signed-in client's identity, profile names, bonus counters and default card as one
 * process-wide object obtained through getInstance. loadFrom copies every stored field out of
 * SharedPreferences, and saveTo writes the same keys back in a single commit, so the two must be
 * changed together when a field is added. setClientData fills the profile after a login, reset
 * blanks it, and isLoggedIn reports whether a uid is held.
 */
package ru.calbeto.maximaclient.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.calbeto.utils.StringUtils;

public class ClientSession {
    static Object lock = new Object();
    /**
     * The single instance, created lazily by getInstance.
     */
    static ClientSession instance;

    /**
     * Read only by reload to reach the default preferences; it stays null until setContext is
     * called.
     */
    Context context;

    /**
     * An empty string means no client is signed in, which is exactly what isLoggedIn tests.
     */
    String uid = "";
    int clientIdNew = 0;
    String phone = "";
    long clientHash = 0;
    String name = "";
    String surname = "";
    String patronymic = "";
    String referalCode = "";

    public int bonusAccount;

    int balanceA;

    public int rebillCount;

    public int freeAttempts;

    private boolean pcActive;

    // Привязанная карта
    private String defcardId;

    private String defcardRebill;

    /**
     * Private, so getInstance is the only way to obtain a session.
     */
    private ClientSession() {
    }

    /**
     * Synchronized so that two threads calling it first at the same moment cannot each create a
     * separate session.
     */
    public static synchronized ClientSession getInstance() {
        if (instance == null) {
            instance = new ClientSession();
        }
        return instance;
    }

    public void setClientIdNew(int clientIdNew) {
        this.clientIdNew = clientIdNew;
    }

    /**
     * Overwrites all four counters unconditionally; use updateCounters when the caller needs to
     * know whether anything changed.
     */
    public void setCounters(int bonusAccount, int balanceA, int rebillCount, int freeAttempts) {
        this.bonusAccount = bonusAccount;
        this.balanceA = balanceA;
        this.rebillCount = rebillCount;
        this.freeAttempts = freeAttempts;
    }

    public void setClientHash(long clientHash) {
        this.clientHash = clientHash;
    }

    /**
     * Replaces every profile field except the uid, which is only taken when none is held yet. A
     * second login with a different uid therefore keeps the first one unless reset, which clears
     * it through setUid, runs first.
     */
    public void setClientData(long hash, int clientIdNew, String uid, String phone, String referalCode, String name, String surname, String patronymic) {
        // Идентификатор клиента задаётся только один раз
        if (StringUtils.isEmpty(this.uid)) {
            this.uid = uid;
        }

        this.clientIdNew = clientIdNew;
        this.clientHash = hash;
        this.name = name;
        this.surname = surname;
        this.patronymic = patronymic;
        this.phone = phone;
        this.referalCode = referalCode;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Absent keys fall back to empty strings, zero and false, so a fresh install yields a
     * signed-out session with zero counters; the context argument is not read.
     */
    public void loadFrom(Context context, SharedPreferences prefs) {
        this.setUid(prefs.getString("client_uid", ""));

        this.setClientIdNew(prefs.getInt("client_id_new", 0));

        this.setPhone(prefs.getString("client_phone", ""));

        this.setClientHash(prefs.getLong("client_hash", 0));

        this.setName(prefs.getString("client_name", ""));

        this.setSurname(prefs.getString("client_surname", ""));

        this.setPatronymic(prefs.getString("client_patronymic", ""));

        this.setReferalCode(prefs.getString("client_referal_code", ""));

        // The card id and its rebill value are always stored and restored as a pair.
        this.setDefcard(prefs.getString("defcard_id", ""), prefs.getString("defcard_rebill", ""));

        this.bonusAccount = prefs.getInt("b_ac", 0);
        this.balanceA = prefs.getInt("b_a", 0);
        this.rebillCount = prefs.getInt("b_r", 0);
        this.freeAttempts = prefs.getInt("b_fa", 0);
        this.pcActive = prefs.getBoolean("pc_a", false);
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setDefcard(String id, String rebuld) {
        this.defcardId = id;
        this.defcardRebill = rebuld;
    }

    public void setPcActive(boolean b) {
        this.pcActive = b;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Writes under exactly the keys loadFrom reads. commit runs synchronously, so the calling
     * thread waits until the preferences are stored; the context argument is not read.
     */
    public void saveTo(Context context, SharedPreferences prefs) {
        prefs.edit()
                .putString("client_uid", this.uid)
                .putInt("client_id_new", this.clientIdNew)
                .putString("client_phone", this.phone)
                .putLong("client_hash", this.clientHash)
                .putString("client_name", this.name)
                .putString("client_surname", this.surname)
                .putString("client_patronymic", this.patronymic)
                .putString("client_referal_code", this.referalCode)

                .putInt("b_ac", this.bonusAccount)
                .putInt("b_a", this.balanceA)
                .putInt("b_r", this.rebillCount)
                .putInt("b_fa", this.freeAttempts)
                .putBoolean("pc_a", this.pcActive)

                .putString("defcard_id", this.defcardId)
                .putString("defcard_rebill", this.defcardRebill)
                .commit();
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Assigns the four counters only when at least one differs from the stored values, and returns
     * whether it did. Example: stored 10, 0, 2, 1 and new 10, 0, 3, 1 differ in rebillCount, so
     * all four are replaced and true is returned. Nothing is persisted here; call saveTo
     * afterwards to keep the change.
     */
    public boolean updateCounters(int bonusAccount, int balanceA, int rebillCount, int freeAttempts)
    {
        boolean changed = this.bonusAccount != bonusAccount
                || this.balanceA != balanceA
                || this.rebillCount != rebillCount
                || this.freeAttempts != freeAttempts;

        if (changed) {
            this.bonusAccount = bonusAccount;
            this.balanceA = balanceA;
            this.rebillCount = rebillCount;
            this.freeAttempts = freeAttempts;
        }

        return changed;
    }

    /**
     * Joins surname, name and patronymic in that order with single spaces, skipping empty parts.
     * For example, surname "Smith", an empty name and patronymic "John" give "Smith John"; all
     * empty give "".
     */
    public String getFullName() {
        StringBuilder sb = new StringBuilder();
        boolean hasData = false;

        if (!StringUtils.isEmpty(surname)) {
            sb.append(surname);
            hasData = true;
        }

        if (!StringUtils.isEmpty(name)) {
            if (hasData) {
                sb.append(" ");
            }
            sb.append(name);
            hasData = true;
        }

        if (!StringUtils.isEmpty(patronymic)) {
            if (hasData) {
                sb.append(" ");
            }
            sb.append(patronymic);
            hasData = true;
        }

        return sb.toString();
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setSurname(String lastname) {
        this.surname = lastname;
    }

    public int getClientIdNew() {
        return this.clientIdNew;
    }

    public void setPatronymic(String middlename) {
        this.patronymic = middlename;
    }

    public String getUid() {
        return this.uid;
    }

    public void setReferalCode(String refCode) {
        this.referalCode = refCode;
    }

    public long getClientHash() {
        return this.clientHash;
    }

    /**
     * Persists the current fields to the default SharedPreferences through saveTo; setContext must
     * have been called first so that the context is set.
     */
    public void reload() {
        this.saveTo(this.context, PreferenceManager.getDefaultSharedPreferences(this.context));
    }

    /**
     * setClientData keeps an existing uid, which is why setUid("") follows to clear it. pcActive
     * is left unchanged, and nothing reaches preferences until saveTo or reload runs.
     */
    public void reset() {
        this.setClientData(0, 0, "", "", "", "", "", "");
        this.setUid("");
        this.setCounters(0, 0, 0, 0);
        this.setDefcard("", "");
    }

    /**
     * True after loadFrom finds a stored uid or after setClientData or setUid sets one; reset
     * makes it false.
     */
    public boolean isLoggedIn() {
        String uid = this.getUid();
        return !StringUtils.isEmpty(uid);
    }

    public int getBalanceA() {
        return this.balanceA;
    }

    public boolean isPcActive() {
        return this.pcActive;
    }

    public String getDefcardId() {
        return this.defcardId;
    }
}
