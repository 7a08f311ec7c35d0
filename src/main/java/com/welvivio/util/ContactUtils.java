/*
 * Stores DialLog and Contact entities in the shared xUtils database from DBUtils, and reads the
 * device call log and phone contacts from Android content providers into those types. Database
 * errors are printed and swallowed, and the two readers return an empty list if anything fails.
 * Each contact gets an upper-case initial from the pinyin of the name's first character, or "#",
 * and the list comes back sorted by it.
 */
package com.welvivio.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.welvivio.entity.Contact;
import com.welvivio.entity.DialLog;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;

public class ContactUtils {

    private ContactUtils() {
    }

    public static void addDialLog(DialLog log) {
        try {
            // saveOrUpdate inserts the entity or updates the existing row with the same id; a
            // DbException is only printed, so the caller cannot tell that the save failed.
            DBUtils.getDbUtils().saveOrUpdate(log);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public static void deleteDialLog(DialLog log) {
        try {
            DBUtils.getDbUtils().delete(log);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public static void clearDialLog() {
        try {
            // Empties only the app's local DialLog table; the system call log read by loadLog is
            // untouched.
            DBUtils.getDbUtils().deleteAll(DialLog.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取拨打记录
     */
    public static List<DialLog> getDialLogs(Context context) {
        try {
            // Any exception while reading, such as a null cursor or a non-numeric date, discards
            // the partly built list and yields a new empty one.
            return loadLog(context);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<DialLog>();
        }
    }

    /**
     * assist in {@link #getDialLogs(Context)}
     */
    private static List<DialLog> loadLog(Context context) throws Exception {
        List<DialLog> list = new ArrayList<DialLog>();
        // try-with-resources closes the cursor on every path; a null cursor fails at moveToFirst
        // and lands in the catch in getDialLogs.
        try (Cursor cursor = context.getContentResolver().query(
                CallLog.Calls.CONTENT_URI, null, null, null,
                null)) {
            if (cursor.moveToFirst()) {
                do {
                    // A null or non-numeric "date" makes Long.parseLong throw, which aborts the
                    // whole load, not just this row.
                    DialLog lg = new DialLog();
                    // 电话号码
                    lg.mobile = cursor.getString(cursor.getColumnIndex("number"));
                    // 通话时间
                    lg.time = Long.parseLong(cursor.getString(cursor
                            .getColumnIndexOrThrow("date")));
                    // 联系人姓名
                    lg.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    // 长度
                    lg.length = cursor.getString(cursor.getColumnIndexOrThrow("duration"));
                    // Inserting at index 0 reverses the provider's order, so rows read as A, B, C
                    // end up as C, B, A. The query gives no sort order, so the provider's default
                    // applies.
                    list.add(0, lg);
                } while (cursor.moveToNext());
            }
        }
        return list;
    }


    public static void addContact(Contact contact) {
        try {
            DBUtils.getDbUtils().saveOrUpdate(contact);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public static void deleteContact(Contact contact) {
        try {
            DBUtils.getDbUtils().delete(contact);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public static void clearContact() {
        try {
            DBUtils.getDbUtils().deleteAll(Contact.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    /**
     * 获取手机联系人
     */
    public static List<Contact> getContacts(Context mContext) {
        try {
            return loadContacts(mContext);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<Contact>();
        }
    }

    /**
     * assist in {@link #getContacts(Context)}
     */
    private static List<Contact> loadContacts(Context mContext) throws Exception {
        ContentResolver cr = mContext.getContentResolver();
        List<Contact> list = new ArrayList<Contact>();
        // Phone rows are one per number, so a contact with two numbers becomes two Contact
        // entries.
        Cursor cursor = cr.query(Phone.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int nameFieldColumnIndex = cursor
                        .getColumnIndex(Phone.DISPLAY_NAME);
                String name = cursor.getString(nameFieldColumnIndex);

                String phoneNumber = cursor.getString(cursor
                        .getColumnIndex(Phone.NUMBER));
                if (!TextUtils.isEmpty(phoneNumber)) {
                    Contact contact = new Contact();
                    try {
                        // The initial is the upper-cased first letter of the first pinyin reading
                        // of the name's first character, so "zhang1" gives "Z". Any failure, such
                        // as a null or empty name or no pinyin array for that character, falls
                        // back to "#".
                        String[] array = PinyinHelper
                                .toHanyuPinyinStringArray(name.charAt(0));
                        contact.first = String.valueOf(array[0].charAt(0))
                                .toUpperCase();
                    } catch (Exception e) {
                        contact.first = "#";
                    }
                    contact.name = name;
                    contact.mobile = phoneNumber;
                    list.add(contact);
                }
            }
            cursor.close();
        }

        // Entries with "#" sort before all lettered ones, and the rest are ordered by initial
        // only. Collections.sort is stable, so names that share an initial keep their cursor
        // order.
        Collections.sort(list, new Comparator<Contact>() {
            @Override
            public int compare(Contact lhs, Contact rhs) {
                if ("#".equals(lhs.first) && "#".equals(rhs.first)) {
                    return 0;
                } else if ("#".equals(lhs.first)) {
                    return -1;
                } else if ("#".equals(rhs.first)) {
                    return 1;
                } else {
                    return lhs.first.compareTo(rhs.first);
                }
            }
        });

        return list;
    }
}
